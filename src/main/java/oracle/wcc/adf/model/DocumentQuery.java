/*
 * Holds the state of a document search or folder browse: target folder, mode, filters, advanced
 * search form, extra UQL expressions, sort settings, applied facets and the result lists. setMode
 * and setFolder reset filters that no longer apply. The result getters call executeQuery, which
 * hands this object to DocumentManager, the first time they find their list unset. copyToJson and
 * copyFromJson move the state to and from the Json* holder classes, and validateJsonQuery and the
 * static GUID/path converters work on those same holders. Facet and FacetValue share one value
 * list per facet, so turning one value on turns its siblings off.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.form.impl.FormImpl;
import oracle.wcc.adf.model.form.impl.FormManagerImpl;
import oracle.wcc.adf.model.form.impl.ItemImpl;
import oracle.wcc.adf.model.util.StringUtils;

/**
 * Represents a document query and its state.
 *
 */
public class DocumentQuery extends AbstractQuery
{
    /**
     *  Indicator prefixed to a parent folder path used in UQL search
     *  expressions (e.g. "xParentFolders `###/Folder1/Folder2`").
     */
    public static final String FOLDER_PATH_INDICATOR = "###";

    /**
     * Document query modes.
     */
    public enum Mode
    {
        /**
         * The mode for browsing children of a folder (i.e. not searching
         * hierarchically).
         */
        BROWSE_CHILDREN,

        /**
         * The mode for searching (hierarchically) in a folder and its
         * descendants.
         */
        SEARCH_DESCENDANTS
    }


    /**
     * A listing filter to switch between returning documents and folders
     * only.
     */
    public enum ListFilter
    {
        /**
         * Filters document items only (i.e. excluding folders).
         */
        DOCUMENTS,

        /**
         * Filters folders only.
         */
        FOLDERS
    }


    /**
     * Shared by the outer and nested toString methods, which log through it when building their
     * string throws.
     */
    private static final WccLogger s_Logger = WccLogger.getLogger();

    /**
     * Upper bound on the character length of both a sort field name and an additional UQL
     * expression taken from JSON; 512 characters pass, 513 fail.
     */
    private static final int MAX_JSON_QUERY_FIELD_LENGTH = 512;

    /**
     * Starts in search mode, so a fresh query searches descendants until setMode switches it to
     * browsing.
     */
    private Mode m_Mode = Mode.SEARCH_DESCENDANTS;
    /**
     * Folder identity is judged by its GUID in setFolder, not by object reference, so a new Folder
     * object with the same GUID keeps the current filters.
     */
    private Folder m_Folder = null;
    private String m_SearchText = null;
    private boolean m_AssignedToMeFilter = false;
    private String m_WorkflowNameFilter = null;
    private ListFilter m_BrowseListFilter = null;
    private boolean m_AuthoredByMeFilter = false;
    private boolean m_CheckedOutByMeFilter = false;
    private boolean m_FavoritedByMeFilter = false;
    private boolean m_FollowedByMeFilter = false;
    /**
     * Cleared by setFolder whenever the folder GUID changes, and by setMode whenever the mode
     * changes.
     */
    private Long m_ExpirationDate = null;
    private Form m_AdvancedSearchForm = null;
    /**
     * Final and cleared in place, so a list obtained from getAdditionalSearchExpressions stays
     * tied to this query across resets and copyFromJson.
     */
    private final ArrayList<AdditionalSearchExpression> m_AdditionalSearchExpressions = new ArrayList<>();
    private SortField m_SortField = null;
    private SortDirection m_SortDirection = null;
    /**
     * A null result list means no result is held yet; getItems, getLinks and getChildFolders use
     * that null to decide whether to execute the query, and copyFromJson sets them back to null.
     */
    private ArrayList<AbstractItem> m_Items = null;
    private ArrayList<Link> m_Links = null;
    /**
     * Final like the expression list; it is cleared on mode change and rebuilt in place by
     * copyFromJson, and it is never fetched lazily.
     */
    private final ArrayList<Facet> m_Facets = new ArrayList<>();
    /**
     * Zero by default; setMaxChildFolderCount rejects negatives, so the value is always 0 or more.
     */
    private int m_MaxChildFolderCount = 0;
    private ArrayList<Folder> m_ChildFolders = null;
    /**
     * Null means no count has been set; when set it is never negative.
     */
    private Long m_ChildFolderHitCount = null;

    /**
     * The mode determines whether children of a folder are browsed or
     * descendants are searched.
     * <p>
     * Changing the mode resets all search filters, the advanced search form,
     * the additional search expressions and the facets.
     *
     * @param mode  the mode
     */
    public void setMode(Mode mode)
    {
        // A null mode is rejected up front so the comparison below and later readers of getMode
        // never see null.
        if (mode == null)
        {
            throw new NullPointerException("mode");
        }
        // Setting the current mode again is a no-op, so filters survive a repeated call. Folder,
        // sort field, sort direction and result lists are never touched here, even on a real
        // change.
        if (mode != m_Mode)
        {
            m_Mode = mode;
            m_SearchText = null;
            m_AssignedToMeFilter = false;
            m_WorkflowNameFilter = null;
            m_BrowseListFilter = null;
            m_AuthoredByMeFilter = false;
            m_CheckedOutByMeFilter = false;
            m_FavoritedByMeFilter = false;
            m_FollowedByMeFilter = false;
            m_ExpirationDate = null;
            m_AdvancedSearchForm = null;
            // Cleared rather than replaced, because the list field is final and may be held by
            // callers through the getter.
            m_AdditionalSearchExpressions.clear();
            m_Facets.clear();
        }
    }

    /**
     * Gets the mode.
     *
     * @return the mode. The default value is {@link Mode#SEARCH_DESCENDANTS}.
     */
    public Mode getMode()
    {
        return m_Mode;
    }

    /**
     * Sets the folder.
     * <p>
     * When the folder changes, the expiration date is reset. For folders in
     * a system library the mode is forced to
     * {@link Mode#SEARCH_DESCENDANTS} and the filters that don't apply to
     * that system library are reset.
     *
     * @param folder  the folder
     */
    public void setFolder(Folder folder)
    {
        // Both GUIDs are read before the field is overwritten so the old and new folder can be
        // compared afterwards.
        String folderGUID = (folder == null) ? null : folder.getFFolderGUID();
        String existingFolderGUID = (m_Folder == null) ? null : m_Folder.getFFolderGUID();
        // The new folder is stored unconditionally; only the resets below depend on whether the
        // GUID actually changed.
        m_Folder = folder;

        // Both-null counts as equal, so going from no folder to no folder, or between two objects
        // with the same GUID, resets nothing.
        if (!_equal(folderGUID, existingFolderGUID))
        {
            // Forcing search mode first may already clear every filter through setMode; the
            // branches below then clear again, which matters when the mode was already
            // SEARCH_DESCENDANTS and setMode did nothing.
            if (folder != null && folder.isInSystemLibrary())
            {
                // force search mode and reset the filters not relevant for the system library
                setMode(Mode.SEARCH_DESCENDANTS);
                // The checked-out library clears every filter except the "checked out by me" flag,
                // which is left as it was.
                if (FolderManager.getCheckedOutContentSystemLibraryGuid().equals(folderGUID))
                {
                    m_SearchText = null;
                    m_AssignedToMeFilter = false;
                    m_WorkflowNameFilter = null;
                    m_BrowseListFilter = null;
                    m_AuthoredByMeFilter = false;
                    m_FavoritedByMeFilter = false;
                    m_FollowedByMeFilter = false;
                    m_AdvancedSearchForm = null;
                    m_AdditionalSearchExpressions.clear();
                    m_Facets.clear();
                }
                else if (FolderManager.getExpiredContentSystemLibraryGuid().equals(folderGUID))
                {
                    // The expired-content library clears all filters and flags here; the
                    // expiration date is cleared below for every GUID change anyway.
                    m_SearchText = null;
                    m_AssignedToMeFilter = false;
                    m_WorkflowNameFilter = null;
                    m_BrowseListFilter = null;
                    m_AuthoredByMeFilter = false;
                    m_CheckedOutByMeFilter = false;
                    m_FavoritedByMeFilter = false;
                    m_FollowedByMeFilter = false;
                    m_AdvancedSearchForm = null;
                    m_AdditionalSearchExpressions.clear();
                    m_Facets.clear();
                }
                else if (FolderManager.getWorkInProgressSystemLibraryGuid().equals(folderGUID))
                {
                    // The work-in-progress library keeps only the "authored by me" flag and clears
                    // the rest.
                    m_SearchText = null;
                    m_AssignedToMeFilter = false;
                    m_WorkflowNameFilter = null;
                    m_BrowseListFilter = null;
                    m_CheckedOutByMeFilter = false;
                    m_FavoritedByMeFilter = false;
                    m_FollowedByMeFilter = false;
                    m_AdvancedSearchForm = null;
                    m_AdditionalSearchExpressions.clear();
                    m_Facets.clear();
                }
                else if (FolderManager.getContentInWorkflowSystemLibraryGuid().equals(folderGUID))
                {
                    // The content-in-workflow library keeps the "assigned to me" flag and the
                    // workflow name filter and clears the others.
                    m_SearchText = null;
                    m_BrowseListFilter = null;
                    m_AuthoredByMeFilter = false;
                    m_CheckedOutByMeFilter = false;
                    m_FavoritedByMeFilter = false;
                    m_FollowedByMeFilter = false;
                    m_AdvancedSearchForm = null;
                    m_AdditionalSearchExpressions.clear();
                    m_Facets.clear();
                }
            }
            // Runs for any GUID change, including a change to or from null and to a folder outside
            // a system library.
            m_ExpirationDate = null;
        }
    }

    /**
     * @return the folder
     */
    public Folder getFolder()
    {
        return m_Folder;
    }

    /**
     * Sets the search text.
     *
     * @param searchText  the search text; may be <em>null</em>
     */
    public void setSearchText(String searchText)
    {
        m_SearchText = searchText;
    }

    /**
     * Gets the search text.
     *
     * @return the search text; may be <em>null</em>. The default value is
     *         <em>null</em>.
     */
    public String getSearchText()
    {
        return m_SearchText;
    }

    /**
     * Sets whether only documents assigned to the current user shall be
     * searched.
     *
     * @param assignedToMeFilter  <em>true</em> to filter by
     *                            "assigned to me" and <em>false</em> to
     *                            not filter by that
     */
    public void setAssignedToMeFilter(boolean assignedToMeFilter)
    {
        m_AssignedToMeFilter = assignedToMeFilter;
    }

    /**
     * Queries whether only documents assigned to the current user shall be
     * searched. The default is <em>false</em>.
     *
     * @return <em>true</em> if filtered by "assigned to me" or
     *         <em>false</em> otherwise
     */
    public boolean isAssignedToMeFilter()
    {
        return m_AssignedToMeFilter;
    }

    /**
     * Sets the name of the workflow to search for.
     *
     * @param workflowNameFilter  the name of the workflow to search for; may
     *                            be <em>null</em>
     */
    public void setWorkflowNameFilter(String workflowNameFilter)
    {
        m_WorkflowNameFilter = workflowNameFilter;
    }

    /**
     * Gets the name of the workflow to search for.
     *
     * @return the name of the workflow to search for; may be <em>null</em>.
     *         The default value is <em>null</em>.
     */
    public String getWorkflowNameFilter()
    {
        return m_WorkflowNameFilter;
    }

    /**
     * Sets the items or folders listing filter used for the browse model.
     *
     * @param browseListFilter  the browse items or folders listing filter;
     *                          may be <em>null</em>.
     */
    public void setBrowseListFilter(ListFilter browseListFilter)
    {
        m_BrowseListFilter = browseListFilter;
    }

    /**
     * Gets the items or folders listing filter used for the browse model.
     *
     * @return the browse items or folders listing filter; may be
     *         <em>null</em>. The default value is <em>null</em>.
     */
    public ListFilter getBrowseListFilter()
    {
        return m_BrowseListFilter;
    }

    /**
     * Sets whether to only search content authored by the current user.
     *
     * @param authoredByMeFilter  <em>true</em> to filter by
     *                            "authored by me" and <em>false</em> to
     *                            not filter by that
     */
    public void setAuthoredByMeFilter(boolean authoredByMeFilter)
    {
        m_AuthoredByMeFilter = authoredByMeFilter;
    }

    /**
     * Queries whether to only search content authored by the current user.
     *
     * @return <em>true</em> if "authored by me" is set or <em>false</em>
     *         otherwise. The default is <em>false</em>.
     */
    public boolean isAuthoredByMeFilter()
    {
        return m_AuthoredByMeFilter;
    }

    /**
     * Sets whether to only search content checked out by the current user.
     *
     * @param checkedOutByMeFilter  <em>true</em> to filter by
     *                              "checked out by me" and <em>false</em>
     *                              to not filter by that
     */
    public void setCheckedOutByMeFilter(boolean checkedOutByMeFilter)
    {
        m_CheckedOutByMeFilter = checkedOutByMeFilter;
    }

    /**
     * Queries whether to only search content checked out by the current
     * user.
     *
     * @return <em>true</em> if "checked out by me" is set or
     *         <em>false</em> otherwise. The default is <em>false</em>.
     */
    public boolean isCheckedOutByMeFilter()
    {
        return m_CheckedOutByMeFilter;
    }

    /**
     * Sets whether to only search content favorited by the current user.
     *
     * @param favoritedByMeFilter  <em>true</em> to filter by
     *                             "favorited by me" and <em>false</em> to
     *                             not filter by that
     */
    public void setFavoritedByMeFilter(boolean favoritedByMeFilter)
    {
        m_FavoritedByMeFilter = favoritedByMeFilter;
    }

    /**
     * Queries whether to only search content favorited by the current user.
     *
     * @return <em>true</em> if "favorited by me" is set or <em>false</em>
     *         otherwise. The default is <em>false</em>.
     */
    public boolean isFavoritedByMeFilter()
    {
        return m_FavoritedByMeFilter;
    }

    /**
     * Sets whether to only search content followed by the current user.
     *
     * @param followedByMeFilter  <em>true</em> to filter by
     *                            "followed by me" and <em>false</em> to
     *                            not filter by that
     */
    public void setFollowedByMeFilter(boolean followedByMeFilter)
    {
        m_FollowedByMeFilter = followedByMeFilter;
    }

    /**
     * Queries whether to only search content followed by the current user.
     *
     * @return <em>true</em> if "followed by me" is set or <em>false</em>
     *         otherwise. The default is <em>false</em>.
     */
    public boolean isFollowedByMeFilter()
    {
        return m_FollowedByMeFilter;
    }

    /**
     * Sets the expiration date to search for.
     *
     * @param expirationDate  the expiration date to search for; may be
     *                        <em>null</em>
     */
    public void setExpirationDate(Long expirationDate)
    {
        m_ExpirationDate = expirationDate;
    }

    /**
     * Gets the expiration date to search for.
     *
     * @return the expiration date to search for; may be <em>null</em>. The
     *         default value is <em>null</em>.
     */
    public Long getExpirationDate()
    {
        return m_ExpirationDate;
    }

    /**
     * Sets the advanced search form to search with.
     *
     * @param advancedSearchForm  the advanced search form to search with;
     *                            may be <em>null</em>
     */
    public void setAdvancedSearchForm(Form advancedSearchForm)
    {
        m_AdvancedSearchForm = advancedSearchForm;
    }

    /**
     * Gets the advanced search form to search with.
     *
     * @return the advanced search form to search with; may be
     *         <em>null</em>. The default value is <em>null</em>.
     */
    public Form getAdvancedSearchForm()
    {
        return m_AdvancedSearchForm;
    }

    /**
     * Gets the list of additional search expressions. You can add search
     * expressions to this list or manage it in any other way.
     *
     * @return the additional search expressions
     */
    public ArrayList<AdditionalSearchExpression> getAdditionalSearchExpressions()
    {
        // Returns the live list, so additions made by the caller become part of this query and are
        // copied by copyToJson.
        return m_AdditionalSearchExpressions;
    }

    /**
     * Sets the field to sort the search results by.
     *
     * @param sortField  the field to sort the search results by; may be
     *                   <em>null</em>
     */
    public void setSortField(SortField sortField)
    {
        m_SortField = sortField;
    }

    /**
     * Gets the field to sort the search results by.
     *
     * @return the field to sort the search result by; may be
     *         <em>null</em>. The default value is <em>null</em>.
     */
    public SortField getSortField()
    {
        return m_SortField;
    }

    /**
     * Sets the search result sort kind.
     *
     * @param sortDirection  the sort kind; may be <em>null</em>
     */
    public void setSortDirection(SortDirection sortDirection)
    {
        m_SortDirection = sortDirection;
    }

    /* (non-Javadoc)
     * @see oracle.wcc.adf.model.AbstractQuery#getSortDirection()
     */
    @Override
    public SortDirection getSortDirection()
    {
        return m_SortDirection;
    }

    /**
     * Sets the maximum number of child folders to be returned when browsing
     * for folders only.
     *
     * @param maxChildFolderCount  the maximum number of child folders to be
     *                             returned; must not be negative
     */
    public void setMaxChildFolderCount(int maxChildFolderCount)
    {
        // Zero is allowed; only negative counts are rejected, and the stored value is left
        // unchanged when they are.
        if (maxChildFolderCount < 0)
        {
            throw new IllegalArgumentException("maxChildFolderCount < 0: " + maxChildFolderCount);
        }
        m_MaxChildFolderCount = maxChildFolderCount;
    }

    /**
     * Gets the maximum number of child folders to be returned when browsing
     * for folders only.
     *
     * @return the maximum number of child folders to be returned when
     *         browsing for folders only. The default value is <em>0</em>.
     */
    public int getMaxChildFolderCount()
    {
        return m_MaxChildFolderCount;
    }



    /* (non-Javadoc)
     * @see oracle.wcc.adf.model.AbstractQuery#executeQuery()
     */
    @Override
    public void executeQuery()
    {
        // Does not clear the current result lists itself; it only passes this query to
        // DocumentManager.
        DocumentManager.getInstance().query(this);
    }

    /**
     * Gets the list of query result document items. This will
     * auto-execute the query, if it hasn't already been executed.
     *
     * @return the list of query result document items; never <em>null</em>.
     * @see #executeQuery()
     */
    public ArrayList<AbstractItem> getItems()
    {
        // Lazy execution: the first read after construction or after copyFromJson triggers the
        // query, later reads return the same list until it is replaced.
        if (m_Items == null)
        {
            executeQuery();
        }
        // With assertions enabled this fails if executeQuery did not set the items; with
        // assertions disabled a null would be returned instead.
        assert m_Items != null;
        return m_Items;
    }

    /**
     * Sets the list of query result document items.
     *
     * @param items the list of query result document items; must not be
     *        <em>null</em>
     */
    public void setItems(ArrayList<AbstractItem> items)
    {
        // Null is rejected because a null list would make the next getItems call execute the query
        // again.
        if (items == null)
        {
            throw new NullPointerException("items");
        }
        m_Items = items;
    }

    /**
     * Gets the list of folder links in the search result. This will
     * auto-execute the query, if it hasn't already been executed.
     *
     * @return the folder link list in the search result; never <em>null</em>.
     * @see #executeQuery()
     */
    public ArrayList<Link> getLinks()
    {
        if (m_Links == null)
        {
            executeQuery();
        }
        assert m_Links != null;
        return m_Links;
    }

    /**
     * Sets the list of folder links in the search result.
     *
     * @param links  the folder link list in the search result; must not be
     *               <em>null</em>
     */
    public void setLinks(ArrayList<Link> links)
    {
        if (links == null)
        {
            throw new NullPointerException("links");
        }
        m_Links = links;
    }

    /**
     * Gets the list of query result facet values.
     *
     * @return the list of query result facet values; never
     *         <em>null</em>
     */
    public ArrayList<Facet> getFacets()
    {
        // Unlike the other result getters this one never executes the query; it returns whatever
        // facets are currently held, an empty list on a fresh query.
        return m_Facets;
    }

    /**
     * Gets the list of child folders from the query result. This will
     * auto-execute the query, if it hasn't already been executed.
     *
     * @return the list of query result child folders
     * @see #executeQuery()
     */
    public ArrayList<Folder> getChildFolders()
    {
        // Same lazy pattern as getItems; the assertion checks that executeQuery set the child
        // folder list.
        if (m_ChildFolders == null)
        {
            executeQuery();
        }
        assert m_ChildFolders != null;
        return m_ChildFolders;
    }

    /**
     * Sets the list of query result child folders.
     *
     * @param childFolders  the list of query result
     *         child folders; must not be <em>null</em>
     */
    public void setChildFolders(ArrayList<Folder> childFolders)
    {
        if (childFolders == null)
        {
            throw new NullPointerException("childFolders");
        }
        m_ChildFolders = childFolders;
    }

    /**
     * Sets the total number of folders found during query execution.
     *
     * @param childFolderHitCount  the total number of folders found
     */
    public void setChildFolderHitCount(Long childFolderHitCount)
    {
        // Null is accepted to mean no count; any negative Long is rejected and the previous value
        // kept.
        if (childFolderHitCount != null && childFolderHitCount < 0)
        {
            throw new IllegalArgumentException("childFolderHitCount < 0: " + childFolderHitCount);
        }
        m_ChildFolderHitCount = childFolderHitCount;
    }

    /**
     * Gets the total number of folders found during query execution.
     *
     * @return the total number of folders found; may be <em>null</em>.
     *         The default value is <em>null</em>.
     */
    public Long getChildFolderHitCount()
    {
        return m_ChildFolderHitCount;
    }

    private static final boolean _equal(Object obj1, Object obj2)
    {
        // Null-safe equality: two nulls are equal, a null and a non-null are not, otherwise
        // obj1.equals(obj2) decides.
        return (obj1 == null && obj2 == null) || (obj1 != null && obj1.equals(obj2));
    }

    private static final int _hashCode(Object obj)
    {
        // Gives 0 for null so equals and hashCode stay consistent for null names or values.
        return obj == null ? 0 : obj.hashCode();
    }

    /**
     * Gets a string representation of this object. Do not rely on the format
     * of this string staying the same.
     *
     * @return a string representation of this object
     */
    @Override
    public String toString()
    {
        // Starts from the superclass string so the output still identifies the object if appending
        // the fields fails.
        String s = super.toString();
        try
        {
            s = s + "(" +
                    "mode=" + m_Mode +
                    ", folder=" + ((m_Folder == null) ? null : m_Folder.getFFolderGUID()) +
                    ", searchText=" + m_SearchText +
                    ", authoredByMeFilter=" + m_AuthoredByMeFilter +
                    ", checkedOutByMeFilter=" + m_CheckedOutByMeFilter +
                    ", favoritedByMeFilter=" + m_FavoritedByMeFilter +
                    ", followedByMeFilter=" + m_FollowedByMeFilter +
                    ", expirationDate=" + m_ExpirationDate +
                    ", advancedSearchForm=" + m_AdvancedSearchForm +
                    ", additionalSearchExpressions=" + m_AdditionalSearchExpressions +
                    ", sortField=" + m_SortField +
                    ", sortDirection=" + m_SortDirection +
                    ", facets=" + m_Facets +
                    ", maxChildFolderCount=" + m_MaxChildFolderCount +
                    ")";
        }
        catch (Exception e)
        {
            // On failure the prefix alone is returned after logging, so toString itself never
            // throws from a field's string form.
            s_Logger.log("10003", e, s);
        }
        return s;
    }


    /**
     * Copies the attributes of this document query to a JSON representation.
     *
     * @return a JSON object representing this query; never <em>null</em>
     * @see #copyFromJson(JsonDocumentQuery)
     */
    public JsonDocumentQuery copyToJson()
    {
        // Copies only query settings; the result lists, child folder count and hit count are not
        // part of the JSON form.
        JsonDocumentQuery jsonQuery = new JsonDocumentQuery();
        // the document query mode
        jsonQuery.mode = m_Mode;

        // the name and GUID of the folder to search in
        jsonQuery.wccInstanceName = (m_Folder == null) ? null : m_Folder.getWccInstanceName();
        // The folder is reduced to its instance name and GUID; copyFromJson looks it up again from
        // these two values.
        jsonQuery.folderGUID = (m_Folder == null) ? null : m_Folder.getFFolderGUID();

        // basic search filters
        jsonQuery.searchText = m_SearchText;
        jsonQuery.assignedToMeFilter = m_AssignedToMeFilter;
        jsonQuery.workflowNameFilter = m_WorkflowNameFilter;
        jsonQuery.browseListFilter = m_BrowseListFilter;
        jsonQuery.authoredByMeFilter = m_AuthoredByMeFilter;
        jsonQuery.checkedOutByMeFilter = m_CheckedOutByMeFilter;
        jsonQuery.favoritedByMeFilter = m_FavoritedByMeFilter;
        jsonQuery.followedByMeFilter = m_FollowedByMeFilter;
        jsonQuery.expirationDate = m_ExpirationDate;

        // additional search expressions
        jsonQuery.additionalSearchExpressions = new ArrayList<>();
        // Each expression is flattened to its three strings, in list order, into a fresh list that
        // replaces the holder's default.
        for (AdditionalSearchExpression ase : m_AdditionalSearchExpressions)
        {
            JsonAdditionalSearchExpression jase = new JsonAdditionalSearchExpression();
            jase.displayName = ase.getDisplayName();
            jase.description = ase.getDescription();
            jase.uqlExpression = ase.getUqlExpression();
            jsonQuery.additionalSearchExpressions.add(jase);
        }

        // advanced search data
        if (m_AdvancedSearchForm != null)
        {
            // The cast assumes the form is a FormImpl; any other Form implementation would raise
            // ClassCastException here. With no form the holder keeps its empty item map.
            FormImpl searchFormImpl = (FormImpl) m_AdvancedSearchForm;
            jsonQuery.searchFormItems = searchFormImpl.getJsonItems();
        }

        // sort field and direction
        jsonQuery.sortField = null;
        // Only name, display name and default direction are kept, which is enough to rebuild the
        // SortField in copyFromJson.
        if (m_SortField != null)
        {
            JsonSortField jsf = new JsonSortField();
            jsf.name = m_SortField.getName();
            jsf.displayName = m_SortField.getDisplayName();
            jsf.defaultSortDirection = m_SortField.getDefaultSortDirection();
            jsonQuery.sortField = jsf;
        }
        jsonQuery.sortDirection = m_SortDirection;

        // facets, list of currently applied facet values
        jsonQuery.facets = new ArrayList<>();
        // Every facet value is copied with its count and constraint flag, so applied facet values
        // round-trip through the client.
        for (Facet facet : m_Facets)
        {
            JsonFacet jfacet = new JsonFacet();
            jfacet.name = facet.getName();
            jfacet.displayName = facet.getDisplayName();
            jfacet.facetValues = new ArrayList<>();
            ArrayList  <FacetValue> facetValues = facet.getFacetValues();
            for (FacetValue fv : facetValues)
            {
                JsonFacetValue jfv = new JsonFacetValue();
                jfv.value = fv.getValue();
                jfv.displayName = fv.getDisplayName();
                jfv.count = fv.getCount();
                jfv.constraint = fv.isConstraint();
                jfacet.facetValues.add(jfv);
            }
            jsonQuery.facets.add(jfacet);
        }
        // The returned holder is newly built on each call; changing it does not affect this query.
        return jsonQuery;
    }


    /**
     * Copies the attributes from a JSON representation to this document
     * query.
     *
     * @param jsonQuery  the JSON object to copy from; must not be
     *                   <em>null</em>
     * @see #copyToJson()
     */
    public void copyFromJson(JsonDocumentQuery jsonQuery)
    {
        // The mode is assigned directly rather than through setMode, so restoring a query never
        // triggers the filter reset that setMode performs.
        assert jsonQuery != null;
        // the document query mode
        m_Mode = jsonQuery.mode;

        // the folder to search in
        m_Folder = (jsonQuery.folderGUID == null) ? null :
                   FolderManager.getInstance().findByGuid(jsonQuery.wccInstanceName, jsonQuery.folderGUID);

        // basic search filters
        m_SearchText = jsonQuery.searchText;
        m_AssignedToMeFilter = jsonQuery.assignedToMeFilter;
        m_WorkflowNameFilter = jsonQuery.workflowNameFilter;
        m_BrowseListFilter = jsonQuery.browseListFilter;
        m_AuthoredByMeFilter = jsonQuery.authoredByMeFilter;
        m_CheckedOutByMeFilter = jsonQuery.checkedOutByMeFilter;
        m_FavoritedByMeFilter = jsonQuery.favoritedByMeFilter;
        m_FollowedByMeFilter = jsonQuery.followedByMeFilter;
        m_ExpirationDate = jsonQuery.expirationDate;

        // additional search expressions
        m_AdditionalSearchExpressions.clear();
        // Expressions are rebuilt through the constructor, which throws NullPointerException if a
        // display name or UQL expression in the JSON is null.
        for (JsonAdditionalSearchExpression jase : jsonQuery.additionalSearchExpressions)
        {
            AdditionalSearchExpression ase = new AdditionalSearchExpression(jase.displayName, jase.description, jase.uqlExpression);
            m_AdditionalSearchExpressions.add(ase);
        }

        // sort field and direction
        m_SortField = null;
        // The sort field is rebuilt through its constructor, so a JSON sort field with a null name
        // or default direction throws NullPointerException.
        if (jsonQuery.sortField != null)
        {
            m_SortField = new SortField(jsonQuery.sortField.name, jsonQuery.sortField.displayName, jsonQuery.sortField.defaultSortDirection);
        }
        m_SortDirection = jsonQuery.sortDirection;

        // facets, list of currently applied facet values
        m_Facets.clear();
        // Each facet is recreated and its values are attached to its own list, so the new values
        // refer to the new Facet object.
        for (JsonFacet jfacet : jsonQuery.facets)
        {
            Facet facet = new Facet(jfacet.name, jfacet.displayName);
            ArrayList <FacetValue> facetValues = new ArrayList<>();
            for (JsonFacetValue jfv : jfacet.facetValues)
            {
                // The constraint flag goes in through the constructor, not setConstraint, so
                // several values restored as applied all stay applied.
                FacetValue fv = new FacetValue(facet, jfv.value, jfv.displayName, jfv.count, jfv.constraint);
                facet.getFacetValues().add(fv);
            }
            m_Facets.add(facet);
        }

        // advanced search form, if any
        if (jsonQuery.searchFormItems != null && jsonQuery.searchFormItems.size() != 0)
        {
            // The advanced form is rebuilt against the current context instance, not the instance
            // name stored in the JSON.
            WccInstance wccInstance = WccContext.getWccInstance(null);
            String wccInstanceName = wccInstance.getName();
            FormManager fm = FormManager.getInstance();
            ProfileManager pm = ProfileManager.getInstance();

            // first, get the advanced search profile from the saved trigger value
            ItemImpl.JsonItemImpl  dpTriggerValueItem = jsonQuery.searchFormItems.get(ItemImpl.PSEUDO_ITEM_NAME_DPTRIGGERVALUE);
            // The trigger value is read from a pseudo item in the saved form items; it selects
            // which advanced search profile the form belongs to.
            String dpTriggerValue = dpTriggerValueItem.value;
            Profile profile = null;
            if (dpTriggerValue != null)
            {
                // try to find the saved search form profile in the repo
                profile = pm.getProfileByDpTriggerValue(wccInstanceName, dpTriggerValue);
            }
            // Reached both when no trigger value was saved and when the lookup by trigger value
            // finds no profile.
            if (profile == null)
            {
                // if the expected profile can't be found, fall back to using the first advanced search profile
                ArrayList<Profile> searchProfiles = fm.getAdvancedSearchProfiles(wccInstanceName);
                profile = searchProfiles.get(0);
            }
            // The profile and the saved items are combined into a new form; this relies on the
            // manager being a FormManagerImpl.
            m_AdvancedSearchForm = ((FormManagerImpl) fm).getAdvancedSearchForm(profile, jsonQuery.searchFormItems);
        }
        else
        {
            // An absent or empty item map means no advanced form, matching what copyToJson writes
            // when the form is null.
            m_AdvancedSearchForm = null;
        }

        // clear old query result lists
        m_Links = null;
        // Dropping the old results makes the next getItems, getLinks or getChildFolders call
        // execute the restored query.
        m_ChildFolders = null;
        m_Items = null;
    }


    /**
     * Validates the attributes of a JSON-deserialized document query.
     * <ul>
     * <li>checks that the specified folder exists</li>
     * <li>validates the sort field name (if any) against UQL injection</li>
     * <li>validates the additional search expressions against UQL injection</li>
     * </ul>
     *
     * @param jsonQuery  the JSON object to validate; must not be
     *                   <em>null</em>
     * @see #copyToJson()
     * @return <em>true</em> if the query validated or <em>false</em>
     *         otherwise
     */
    public boolean validateJsonQuery(JsonDocumentQuery jsonQuery)
    {
        assert jsonQuery != null;
        // Checks run in order and stop at the first failure: folder, then sort field name, then
        // each expression.
        boolean validated = true;

        // check folder GUID
        if (jsonQuery.folderGUID != null)
        {
            Folder folder = null;
            // A folder GUID without an instance name fails validation, because folder stays null.
            if (jsonQuery.wccInstanceName != null)
            {
                folder = FolderManager.getInstance().findByGuid(jsonQuery.wccInstanceName, jsonQuery.folderGUID);
            }
            validated = (folder != null);
        }

        // check sort field name
        if (validated && jsonQuery.sortField != null)
        {
            // The sort field name goes through the same character check as any client field name.
            validated = isSafeJsonFieldName(jsonQuery.sortField.name);
        }

        // check additional search expressions
        if (validated && (jsonQuery.additionalSearchExpressions != null))
        {
            for (JsonAdditionalSearchExpression jsonExp : jsonQuery.additionalSearchExpressions)
            {
                // A null entry or an expression rejected by the UQL check fails the whole query;
                // later expressions are not examined.
                if (jsonExp == null || !isSafeJsonUqlExpression(jsonExp.uqlExpression))
                {
                    validated = false;
                    break;
                }
            }
        }
        return validated;
    }


    /**
     * Validates that the specified field name is not empty, not too long and
     * only consists of letters, digits, underscores and dots.
     *
     * @param fieldName  a possibly unsafe field name from client-side JSON
     * @return <em>true</em> if the field name is safe, otherwise <em>false</em>
     */
    public static boolean isSafeJsonFieldName(String fieldName)
    {
        // Null, empty and over-long names are rejected before the character scan, for example a
        // 600-character name.
        if (fieldName == null || fieldName.length() == 0 || fieldName.length() > MAX_JSON_QUERY_FIELD_LENGTH)
        {
            return false;
        }
        for (int i = 0; i < fieldName.length(); i++)
        {
            char c = fieldName.charAt(i);
            // Character.isLetterOrDigit accepts any Unicode letter or digit, so "dInDate" and
            // "x_1.y" pass while "a b" or "a-b" fail on the space or hyphen.
            boolean valid = (Character.isLetterOrDigit(c) || c == '_' || c == '.');
            if (!valid)
            {
                return false;
            }
        }
        return true;
    }


    /**
     * Validates that a UQL search expression doesn't contain obviously unsafe
     * content like line breaks, statement separators, unclosed string literals,
     * SQL comment sequences or boolean AND/OR operators outside of string literals.
     * <p>
     * CAVEAT: This check is <b><i>not</i></b> a perfect solution.
     *
     * @param expression  a possibly unsafe UQL search expression from client-side JSON
     * @return <em>true</em> if the expression is safe and could be valid UQL, otherwise <em>false</em>
     */
    private static boolean isSafeJsonUqlExpression(String expression)
    {
        // check for length
        if (expression == null
            || expression.length() == 0
            || expression.length() > MAX_JSON_QUERY_FIELD_LENGTH)
        {
            return false;
        }

        // reject line breaks and separators, and count the backticks delimiting string literals
        int backtickCount = 0;
        // One pass both rejects line breaks and semicolons and counts backticks, which delimit
        // string literals.
        for (int i = 0; i < expression.length(); i++)
        {
            char c = expression.charAt(i);
            if (c == '\r' || c == '\n')
            {
                return false;
            }
            else if (c == ';')
            {
                return false;
            }
            else if (c == '`')
            {
                backtickCount++;
            }
        }
        // An odd backtick count means a literal is never closed; for example "Title `abc" has one
        // backtick and fails here.
        if (backtickCount % 2 != 0)
        {
            // unclosed string literal
            return false;
        }
        else if (expression.indexOf("--") != -1)
        {
            return false; // single-line SQL comment sequence
        }
        else if (expression.indexOf("/*") != -1 || expression.indexOf("*/") != -1)
        {
            return false; // multi-line SQL comment sequence
        }
        // check for AND and OR operators outside of string literals
        if (containsBooleanOperatorOutsideLiteral(expression, "and")
            || containsBooleanOperatorOutsideLiteral(expression, "or"))
        {
            // Example: "Title <matches> `x` or Author <matches> `y`" fails because the "or" lies
            // outside both literals, while "Title <matches> `x or y`" passes the operator check.
            return false;
        }
        return true;
    }

    /**
     * Walks the expression left to right, flipping an in-literal flag at each backtick, and
     * reports the first case-insensitive match of the operator that lies outside a literal and
     * stands as a whole word.
     */
    private static boolean containsBooleanOperatorOutsideLiteral(String expression, String operator)
    {
        boolean inLiteral = false;
        int operatorLength = operator.length();

        // The last start index is length minus operator length, so regionMatches never reads past
        // the end; backticks after that point cannot affect a match.
        for (int i = 0; i <= expression.length() - operatorLength; ++i)
        {
            char c = expression.charAt(i);
            if (c == '`')
            {
                // The flag is flipped before matching, so a match starting at a backtick position
                // is judged with the updated state.
                inLiteral = !inLiteral;
            }
            // Case-insensitive matching catches "AND", "And" and "and" alike; the boundary checks
            // keep words such as "orange" or "band" from counting.
            if (!inLiteral && expression.regionMatches(true, i, operator, 0, operatorLength)
                && isOperatorBoundary(expression, i - 1)
                && isOperatorBoundary(expression, i + operatorLength))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats the string ends and any character that is neither a letter, a digit nor an underscore
     * as a word boundary around an operator.
     */
    private static boolean isOperatorBoundary(String value, int index)
    {
        if (index < 0 || index >= value.length())
        {
            // Out-of-range indexes count as boundaries, so an operator at the very start or end of
            // the expression still matches.
            return true;
        }

        char c = value.charAt(index);
        // Example: in "x_or", the underscore before "or" is not a boundary, so that "or" is not
        // treated as an operator.
        return !Character.isLetterOrDigit(c) && c != '_';
    }


    /**
     * Converts folder GUIDs in folderGUID and UQL search expressions to folder paths
     * prefixed with {@link #FOLDER_PATH_INDICATOR}.
     *
     * @param jsonQuery  the JSON object to process; must not be <em>null</em>
     */
    public static void convertFolderGuidToPath(JsonDocumentQuery jsonQuery)
    {
        // Rewrites the holder in place; values that cannot be resolved are left as they were, so
        // the holder may end up with a mix of GUIDs and paths.
        assert jsonQuery != null;

        // convert the folder-related member
        if (jsonQuery.folderGUID != null)
        {
            Folder folder = null;
            try
            {
                // Without an instance name no lookup is attempted and the GUID is kept.
                if (jsonQuery.wccInstanceName != null)
                {
                    folder = FolderManager.getInstance().findByGuid(jsonQuery.wccInstanceName,
                                                                           jsonQuery.folderGUID);
                }
            }
            catch (Exception exp)
            {
                // the conversion is best effort only
                System.err.println("<convertFolderGuidToPath> Conversion warning: Folder GUID '"
                                   + jsonQuery.folderGUID + "' could not be converted to a path");
            }
            // On a successful lookup the GUID field holds the path instead, for example "###"
            // followed by "/a/b".
            if (folder != null)
            {
                jsonQuery.folderGUID = FOLDER_PATH_INDICATOR + folder.getPath();
            }
        }

        // convert UQL folder expressions in the additional search expressions' UQL
        if (jsonQuery.additionalSearchExpressions != null)
        {
            // Each expression is handed to the single-expression converter; a null expression list
            // is skipped.
            for (JsonAdditionalSearchExpression jsonExp : jsonQuery.additionalSearchExpressions)
            {
                convertFolderGuidToPathForSearchExpression(jsonExp);
            }
        }

    }


    /**
     * Converts a folder GUID in a UQL search expression to a folder path.
     *
     * @param jsonSearchExpression  the object to be converted; must not be <code>null</code>.
     */
    public static void convertFolderGuidToPathForSearchExpression(JsonAdditionalSearchExpression jsonSearchExpression)
    {
        // Only the first folder expression is converted: xParentFolders is searched first and
        // xLibraryGUID only when the former is absent.
        assert jsonSearchExpression.uqlExpression != null;
        String expression = jsonSearchExpression.uqlExpression;

        // Try to find a "xParentFolders `ABC-1234`" or "xLibraryGUID `ABC-1234`" folder expression in the expression string
        int index1 = expression.indexOf("xParentFolders");
        // index2 and index3 are the first two backticks after the keyword; if either is missing
        // the expression is left unchanged.
        index1 = (index1 == -1) ? expression.indexOf("xLibraryGUID") : index1;
        int index2 = (index1 == -1) ? -1 : expression.indexOf("`", index1);
        int index3 = (index2 == -1) ? -1 : expression.indexOf("`", index2 + 1);
        // The GUID is the text strictly between those two backticks, which may be empty if they
        // are adjacent.
        if (index2 != -1 && index3 != -1)
        {
            String folderGUID = expression.substring(index2 + 1, index3);
            // Expression lookups use the current context instance, unlike the top-level folder,
            // which uses the instance name stored in the holder.
            String wccInstanceName = WccContext.getWccInstance(null).getName();
            Folder folder = null;
            try
            {
                folder = FolderManager.getInstance().findByGuid(wccInstanceName, folderGUID);
            }
            catch (Exception exp)
            {
                // the conversion is best effort only
                System.err.println("<convertFolderGuidToPath> Conversion warning: Folder GUID '"
                                   + folderGUID + "' could not be converted to a path");
            }
            if (folder != null)
            {
                String folderPath = folder.getPath();
                // Keeps everything up to and including the opening backtick and from the closing
                // backtick on. Example: "xParentFolders `G1`" with folder path "/a/b" becomes
                // "xParentFolders `###/a/b`".
                jsonSearchExpression.uqlExpression = expression.substring(0, index2 + 1)
                                                         + FOLDER_PATH_INDICATOR + folderPath
                                                         + expression.substring(index3);
            }
        }
    }


    /**
     * Converts folder paths prefixed with {@link #FOLDER_PATH_INDICATOR} in folderGUID
     * and UQL search expressions back to folder GUIDs.
     *
     * @param jsonQuery  the JSON object to process; must not be <em>null</em>
     */
    public static void convertFolderPathToGuid(JsonDocumentQuery jsonQuery)
    {
        // The reverse of convertFolderGuidToPath; values that do not start with the indicator are
        // treated as GUIDs already and left alone.
        assert jsonQuery != null;

        if (jsonQuery.folderGUID != null)
        {
            // Only a value with the "###" prefix is taken as a path; the prefix is stripped before
            // the lookup.
            if (jsonQuery.folderGUID.startsWith(FOLDER_PATH_INDICATOR))
            {
                Folder folder = null;
                String folderPath = jsonQuery.folderGUID.substring(FOLDER_PATH_INDICATOR.length());
                try
                {
                    if (jsonQuery.wccInstanceName != null)
                    {
                        folder = FolderManager.getInstance().findByPath(jsonQuery.wccInstanceName,
                                                                        folderPath);
                    }
                }
                catch (Exception exp)
                {
                    // the conversion is best effort only
                    System.err.println("<convertFolderPathToGuid> Conversion warning: Folder path '"
                                       + folderPath + "' could not be converted to a GUID");
                }
                // An unresolved path stays in the field with its prefix, so a later findByGuid on
                // it would not find a folder.
                if (folder != null)
                {
                    jsonQuery.folderGUID = folder.getFFolderGUID();
                }
            }
        }

        // convert UQL folder expressions
        if (jsonQuery.additionalSearchExpressions != null)
        {
            for (JsonAdditionalSearchExpression jsonExp : jsonQuery.additionalSearchExpressions)
            {
                convertFolderPathToGuidForSearchExpression(jsonExp);
            }
        }
    }


    /**
     * Converts a folder path in a UQL search expression to a folder GUID.
     *
     * @param jsonSearchExpression  the object to be converted; must not be <code>null</code>
     */
    public static void convertFolderPathToGuidForSearchExpression(JsonAdditionalSearchExpression jsonSearchExpression)
    {
        assert jsonSearchExpression.uqlExpression != null;
        String expression = jsonSearchExpression.uqlExpression;

        // Try to find a "xParentFolders `###/a/b/c`" or "xLibraryGUID `###/a/b/c`" folder expression in the expression string
        int index1 = expression.indexOf("xParentFolders");
        // Locates the literal the same way as the GUID-to-path direction, so only the first
        // xParentFolders, or else xLibraryGUID, literal is considered.
        index1 = (index1 == -1) ? expression.indexOf("xLibraryGUID") : index1;
        int index2 = (index1 == -1) ? -1 : expression.indexOf("`", index1);
        int index3 = (index2 == -1) ? -1 : expression.indexOf("`", index2 + 1);
        if (index2 != -1 && index3 != -1)
        {
            String folderPath = expression.substring(index2 + 1, index3);
            // Literals without the indicator are plain GUIDs and are skipped. Example:
            // "xParentFolders `###/a/b`" yields the lookup path "/a/b".
            if (folderPath.startsWith(FOLDER_PATH_INDICATOR))
            {
                folderPath = folderPath.substring(FOLDER_PATH_INDICATOR.length());
                String wccInstanceName = WccContext.getWccInstance(null).getName();
                Folder folder = null;
                try
                {
                    folder = FolderManager.getInstance().findByPath(wccInstanceName, folderPath);
                }
                catch (Exception exp)
                {
                    // the conversion is best effort only
                    System.err.println("<convertFolderPathToGuid> Conversion warning: Folder path '"
                                       + folderPath + "' could not be converted to a GUID");
                }
                if (folder != null)
                {
                    String folderGUID = folder.getFFolderGUID();
                    // The path between the backticks is replaced by the GUID while both backticks
                    // and the surrounding text are kept.
                    jsonSearchExpression.uqlExpression = expression.substring(0, index2 + 1)
                                                             + folderGUID
                                                             + expression.substring(index3);
                }
            }
        }
    }



    /**
     * Represents an additional search expression to be applied during a search.
     *
     */
    public static final class AdditionalSearchExpression implements Serializable
    {
        /**
         * All three fields are final, so an expression cannot change after construction;
         * description is the only one that may be null.
         */
        private final String m_DisplayName;
        private final String m_Description;
        private final String m_UqlExpression;

        /**
         * Creates a new additional search expression.
         *
         * @param displayName  the display name of the search expression; must not be <em>null</em>
         * @param description  the description of the search expression; may be <em>null</em>
         * @param uqlExpression  the UQL expression; must not be <em>null</em>
         */
        public AdditionalSearchExpression(String displayName, String description, String uqlExpression)
        {
            // Display name and UQL text are required; the description is stored as given, null
            // included.
            if (displayName == null)
            {
                throw new NullPointerException("displayName");
            }
            if (uqlExpression == null)
            {
                throw new NullPointerException("uqlExpression");
            }
            m_DisplayName = displayName;
            m_Description = description;
            m_UqlExpression = uqlExpression;
        }

        /**
         * Gets the display name.
         *
         * @return the display name; never <em>null</em>
         */
        public String getDisplayName()
        {
            return m_DisplayName;
        }

        /**
         * Gets the description.
         *
         * @return the description; may be <em>null</em>
         */
        public String getDescription()
        {
            return m_Description;
        }

        /**
         * Gets the UQL boolean expression.
         *
         * @return the UQL boolean expression; never <em>null</em>
         */
        public String getUqlExpression()
        {
            return m_UqlExpression;
        }

        /**
         * Gets a string representation of this object. Do not rely on the format
         * of this string staying the same.
         *
         * @return a string representation of this object
         */
        @Override
        public String toString()
        {
            String s = super.toString();
            try
            {
                s = s + "(" +
                        "displayName=" + m_DisplayName +
                        ", description=" + m_Description +
                        ", uqlExpression=" + m_UqlExpression +
                        ")";
            }
            catch (Exception e)
            {
                s_Logger.log("10003", e, s);
            }
            return s;
        }
    }


    /**
     * A field that can be chosen to sort the results of a search query by.
     */
    public static final class SortField implements Serializable
    {
        /**
         * Equality and hashing use only the name, so two fields with different display names but
         * the same name are equal.
         */
        private final String m_Name;
        private final String m_DisplayName;
        private final SortDirection m_DefaultSortDirection;

        /**
         * Creates a new sort field instance.
         *
         * @param name  the unique name from the UQL syntax (e.g. "Title")
         * @param displayName  the user-friendly display name (e.g. "Name");
         *                     if <em>null</em> or empty the name will be used
         *                     as display name
         * @param defaultSortDirection  the default initial sort direction
         */
        SortField(String name, String displayName, SortDirection defaultSortDirection)
        {
            // Package-private: outside code can obtain a SortField only from code in this package,
            // such as copyFromJson.
            if (name == null)
            {
                throw new NullPointerException("name");
            }
            if (defaultSortDirection == null)
            {
                throw new NullPointerException("defaultSortDirection");
            }
            m_Name = name;
            // Example: ("Title", "", ASCENDING) stores display name "Title"; ("Title", "Name",
            // ASCENDING) keeps "Name".
            m_DisplayName = StringUtils.isNullOrEmpty(displayName) ? name : displayName;
            m_DefaultSortDirection = defaultSortDirection;
        }

        /**
         * Gets the unique name of the field.
         *
         * @return the unique name from the UQL syntax (e.g. "Title") of the
         *         field; never <em>null</em>
         */
        public String getName()
        {
            return m_Name;
        }

        /**
         * Gets the display name of the field.
         *
         * @return the user-friendly display name (e.g. "Name"); never
         *         <em>null</em>
         */
        public String getDisplayName()
        {
            return m_DisplayName;
        }

        /**
         * Gets the default initial sort direction.
         *
         * @return the default initial sort direction; never <em>null</em>
         */
        public SortDirection getDefaultSortDirection()
        {
            return m_DefaultSortDirection;
        }

        /**
         * Compares this object with another object for equality.
         *
         * @param obj  the object to compare with
         * @return <em>true</em> if the specified object is equals to this
         *         object; <em>false</em> otherwise
         */
        @Override
        public boolean equals(Object obj)
        {
            // instanceof is false for null, so equals(null) returns false without a null check.
            boolean equal = obj instanceof SortField;
            if (equal)
            {
                SortField other = (SortField)obj;
                equal = DocumentQuery._equal(m_Name, other.m_Name);
            }
            return equal;
        }

        /**
         * Gets the hashcode for this object.
         *
         * @return the hashcode for this object
         */
        @Override
        public int hashCode()
        {
            return _hashCode(m_Name);
        }

        /**
         * Gets a string representation of this object. Do not rely on the format
         * of this string staying the same.
         *
         * @return a string representation of this object
         */
        @Override
        public String toString()
        {
            String s = super.toString();
            try
            {
                s = s + "(" +
                        "name=" + m_Name +
                        ", displayName=" + m_DisplayName +
                        ", defaultSortDirection=" + m_DefaultSortDirection +
                        ")";
            }
            catch (Exception e)
            {
                s_Logger.log("10003", e, s);
            }
            return s;
        }
    }


    /**
     *  A displayed search facet and its corresponding value list.
     *
     */
    public static final class Facet implements Serializable
    {
        /**
         * Equality and hashing use only the facet name; the value list is mutable through
         * getFacetValues even though the field is final.
         */
        private final String m_Name;
        private final String m_DisplayName;
        private final ArrayList<FacetValue> m_FacetValues;


        /**
         * Creates a facet instance.
         *
         * @param name  the UQL facet name
         * @param displayName  the displayed facet name
         */
        public Facet(String name, String displayName)
        {
            if (name == null)
            {
                throw new NullPointerException("name");
            }
            if (displayName == null)
            {
                throw new NullPointerException("displayName");
            }
            m_Name = name;
            m_DisplayName = displayName;
            // Every facet starts with its own empty list, which FacetValue.setConstraint later
            // scans to clear sibling constraints.
            m_FacetValues = new ArrayList<>();
        }

        /**
         * Gets the UQL facet name.
         *
         * @return the UQL facet name, never <em>null</em>
         */
        public final String getName()
        {
            return m_Name;
        }


        /**
         * Gets the displayed facet name.
         *
         * @return the displayed facet name, never <em>null</em>
         */
        public final String getDisplayName()
        {
            return m_DisplayName;
        }


        /**
         * Gets the facet value list related to this facet.
         *
         * @return the facet's value list
         */
        public final ArrayList<FacetValue> getFacetValues()
        {
            return m_FacetValues;
        }


        /**
         * Compares this object with another object for equality.
         *
         * @param obj  the object to compare with
         * @return <em>true</em> if the specified object is equals to this
         *         object; <em>false</em> otherwise
         */
        @Override
        public boolean equals(Object obj)
        {
            boolean equal = obj instanceof Facet;
            if (equal)
            {
                Facet other = (Facet)obj;
                equal = _equal(m_Name, other.m_Name);
            }
            return equal;
        }


        /**
         * Gets the hashcode for this object.
         *
         * @return the hashcode for this object
         */
        @Override
        public int hashCode()
        {
            return _hashCode(m_Name);
        }


        /**
         * Gets a string representation of this object. Do not rely on the format
         * of this string staying the same.
         *
         * @return a string representation of this object
         */
        @Override
        public String toString()
        {
            String s = super.toString();
            try
            {

                // Printing the values is finite because FacetValue.toString prints only the
                // facet's name, not the facet itself.
                s = s + "(" +
                        "name=" + m_Name +
                        ", displayName=" + m_DisplayName +
                        ", facetValues=" + m_FacetValues +
                        ")";
            }
            catch (Exception e)
            {
                s_Logger.log("10003", e, s);
            }
            return s;
        }
    }



    /**
     * A displayed value of a facet that can be applied as a constraint to
     * the search.
     *
     */
    public static final class FacetValue implements Serializable
    {
        private final Facet m_Facet;
        private final String m_Value;
        private final String m_DisplayName;
        private final Integer m_Count;
        /**
         * The only mutable field of a facet value; it is not part of equals or hashCode, so
         * toggling it never changes where a value hashes.
         */
        private boolean m_Constraint;

        /**
         * Creates a facet value instance.
         *
         * @param facet  the related facet
         * @param value  the UQL facet value
         * @param displayName  the displayed facet value
         * @param count  the number of occurrences for this value
         * @param constraint  the current constraint state for this value
         */
        public FacetValue(Facet facet, String value, String displayName, Integer count, boolean constraint)
        {
            if (facet == null)
            {
                throw new NullPointerException("facet");
            }
            if (value == null)
            {
                throw new NullPointerException("value");
            }
            if (displayName == null)
            {
                throw new NullPointerException("displayName");
            }
            // The value is not added to the facet's list here; callers such as copyFromJson add it
            // themselves.
            m_Facet = facet;
            m_Value = value;
            m_DisplayName = displayName;
            m_Count = count;
            m_Constraint = constraint;
        }


        /**
         * Gets the related facet.
         *
         * @return the related facet, never <em>null</em>
         */
        public final Facet getFacet()
        {
            return m_Facet;
        }


        /**
         * Gets the UQL facet value name.
         *
         * @return the UQL facet value name, never <em>null</em>
         */
        public final String getValue()
        {
            return m_Value;
        }


        /**
         * Gets the displayed facet value name.
         *
         * @return the displayed facet value name, never <em>null</em>
         */
        public final String getDisplayName()
        {
            return m_DisplayName;
        }


        /**
         * Gets the number of occurrences of the facet value.
         *
         * @return the facet value's occurrences count
         */
        public final Integer getCount()
        {
            return m_Count;
        }


        /**
         * Gets the current constraint state for this object.
         *
         * @return <em>true</em> if the facet value is currently
         *         applied or <em>false</em> otherwise
         */
        public final boolean isConstraint()
        {
            return m_Constraint;
        }


        /**
         * Changes the facet value's current constraint state. Setting it
         * clears the constraint state of all other values of the same facet.
         */
        public final void setConstraint(boolean constraint)
        {
            // Turning a value on first turns off every applied value in the same facet's list,
            // keeping at most one value applied per facet; turning it off affects only this value.
            if (constraint)
            {
                ArrayList <FacetValue> facetListeners = m_Facet.getFacetValues();
                for (FacetValue facetValue : facetListeners)
                {
                    if (facetValue.isConstraint())
                    {
                        // The recursive call takes the false branch, so it only clears that value
                        // and does not recurse further.
                        facetValue.setConstraint(false);
                    }
                }
            }
            m_Constraint = constraint;
        }


        /**
         * Compares this object with another object for equality.
         *
         * @param obj  the object to compare with
         * @return <em>true</em> if the specified object is equals to this
         *         object; <em>false</em> otherwise
         */
        @Override
        public boolean equals(Object obj)
        {
            boolean equal = obj instanceof FacetValue;
            if (equal)
            {
                FacetValue other = (FacetValue)obj;
                // Facet comparison is by facet name, so values from two Facet objects with the
                // same name and the same value are equal.
                equal = _equal(m_Facet, other.m_Facet) &&
                        _equal(m_Value, other.m_Value);
            }
            return equal;
        }


        /**
         * Gets the hashcode for this object.
         *
         * @return the hashcode for this object
         */
        @Override
        public int hashCode()
        {
            // Consistent with equals, since both parts come from the facet name and the value
            // string; a null count does not take part.
            return _hashCode(m_Facet) + _hashCode(m_Value);
        }


        /**
         * Gets a string representation of this object. Do not rely on the format
         * of this string staying the same.
         *
         * @return a string representation of this object
         */
        @Override
        public String toString()
        {
            String s = super.toString();
            try
            {
                // Only the facet's name is printed to avoid printing the facet's value list, which
                // contains this value.
                s = s + "(" +
                        "facet=" + m_Facet.getName() +
                        ", value=" + m_Value +
                        ", displayName=" + m_DisplayName +
                        ", count=" + m_Count +
                        ", constraint=" + m_Constraint +
                        ")";
            }
            catch (Exception e)
            {
                s_Logger.log("10003", e, s);
            }
            return s;
        }
    }



    /**
     *  Serialized form of a document query
     *  that can be sent to and from the client.
     */
    public static class JsonDocumentQuery implements Serializable
    {
        // the document query mode
        private Mode   mode = Mode.SEARCH_DESCENDANTS;

        // the name of the WCC instance of the folder to search in
        private String wccInstanceName;

        // the GUID of the folder to search in
        private String folderGUID;

        // basic search filters
        private String searchText;
        private boolean assignedToMeFilter = false;
        private String workflowNameFilter;
        private ListFilter browseListFilter;
        private boolean authoredByMeFilter = false;
        private boolean checkedOutByMeFilter = false;
        private boolean favoritedByMeFilter = false;
        private boolean followedByMeFilter = false;
        private Long  expirationDate;

        // additional search expressions
        private ArrayList<JsonAdditionalSearchExpression> additionalSearchExpressions = new ArrayList<>();

        // sort field and direction
        private JsonSortField  sortField;
        /**
         * Defaults to ASCENDING, unlike DocumentQuery whose sort direction starts as null;
         * copyToJson overwrites this field with the query's value either way.
         */
        private SortDirection sortDirection = SortDirection.ASCENDING;

        // facets, list of currently applied facet values
        private ArrayList<JsonFacet> facets = new ArrayList<>();

        // advanced search form data
        private HashMap<String, ItemImpl.JsonItemImpl> searchFormItems = new HashMap<>();

    }



    /**
     * Serialized form of an additional search expression received from or sent to the client.
     */
    public static class JsonAdditionalSearchExpression implements Serializable
    {
        /**
         * These fields are private, yet the enclosing DocumentQuery reads and writes them
         * directly, which Java allows for nested classes.
         */
        private String displayName;
        private String description;
        private String uqlExpression;
    }



    /**
     * Serialized form of a search facet received from or sent to the client.
     */
    public static class JsonFacet implements Serializable
    {
        private String name;
        private String displayName;
        /**
         * Starts as an empty list, so copyFromJson can iterate it even when no facet values are
         * supplied.
         */
        private ArrayList<JsonFacetValue> facetValues = new ArrayList<>();
    }


    /**
     *  Serialized form of a search facet value received from or sent to the client.
     */
    public static class JsonFacetValue implements Serializable
    {
        private String value;
        private String displayName;
        private Integer count;
        /**
         * Defaults to not applied; copyFromJson passes it straight into the FacetValue
         * constructor.
         */
        private boolean constraint = false;
    }


    /**
     * Serialized form of a search sort field received from or sent to the client.
     */
    public static class JsonSortField implements Serializable
    {
        private String name;
        private String displayName;
        /**
         * Defaults to ASCENDING, the value used if a sort field is supplied without an explicit
         * default direction.
         */
        private SortDirection defaultSortDirection = SortDirection.ASCENDING;
    }

}
