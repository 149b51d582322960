/*
 * Supplies the navigation tree branch for managed searches: a localized name, a fixed page and
 * icon, an optional toolbar entry for building a new search, and one child node per search read
 * from the ListManagedSearchesCache. Both node lists are built lazily on first request and then
 * reused. The child list is dropped when the cache reports a refresh, so the next getChildNodes
 * call rebuilds it from fresh cache data. Registration as a cache consumer happens once, during
 * the first child build, and cacheWasRefreshed is the callback that links the cache to this
 * branch.
 */
package oracle.imaging.ui.search;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.NameId;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.cache.CacheConsumer;
import oracle.imaging.ui.model.cache.CacheConsumerTicket;
import oracle.imaging.ui.model.cache.ListManagedSearchesCache;
import oracle.imaging.ui.model.navigation.ImagingNavigationNode;
import oracle.imaging.ui.model.navigation.NavigationBranch;
import oracle.imaging.ui.model.navigation.NavigationNode;

/**
 * This NavigationBranch class governs the lifecycle of
 * the nodes under the Administrate -> Searches navigation hierarchy
 *
 */
public class SearchSummaryBranch extends ImagingADFBean implements NavigationBranch, CacheConsumer {
    /**
     * Lazily built children; null means the list must be rebuilt on the next getChildNodes call,
     * which is how InvalidateCache forces a refresh.
     */
    List<NavigationNode> childList = null;
    /**
     * Built once per instance; nothing in this class resets it, so the permission check behind it
     * runs only once.
     */
    List<NavigationNode> toolbarList = null;
    /**
     * Non-null once this branch has registered with the searches cache; checked so that
     * registration happens only once even though the child list may be rebuilt many times.
     */
    CacheConsumerTicket consumerTicket = null;

    /**
     * Creates a new Search Summary Branch object.
     */
    public SearchSummaryBranch() {
        // Does nothing
    }

    /**
     * Get the name for this navigation node
     *
     * @return The name of the navigation node
     */
    public String getName() {
        return getResourceStrings().getSearchString("NAV_ADMIN_SEARCHES");
    }

    /**
     * Get URL to visit if the tree node is clicked
     */
    public String getUrl() {
        return "SearchesMain.jspx";
    }

    /**
     * Get the toolbar nodes for this branch. These will be displayed next to the
     * branch node in the navigation tree when the mouse is hovering over this node.
     * @return The toolbar navigation nodes
     */
    public List<NavigationNode> getToolbarNodes() {
        if (toolbarList == null) {
            toolbarList = new ArrayList<NavigationNode>();
            //the user should be able to create a search definition if this flag is true
            if(super.getSystemSecurity() != null && super.getSystemSecurity().getCanCreateSearchDefinition()) {
                ImagingNavigationNode inn =
                    new ImagingNavigationNode(getResourceStrings().getSearchString("NAV_ICON_SEARCH_BUILDER"),
                                              "SearchBuilder.jspx",  "/Images/new_ena.png");
                toolbarList.add(inn);
            }
        }
        return toolbarList;
    }


    /**
     * Get the immediate children of this navigation branch. If necessary, generate them first.
     * This method will only be called if the user expands this tree node.
     *
     * @return The list of child navigation nodes
     */
    public List<NavigationNode> getChildNodes() {
        LogPoint lp = logger.logEnteringMethod("getChildNodes");

        // When the list already exists, the cache is not consulted at all.
        if (childList == null) {
            childList = new ArrayList<NavigationNode>();

            // query the searches available to the user
            try {
                // Registration comes before the cache is read, so later refreshes reach this
                // branch through cacheWasRefreshed even when this first read fails.
                if (consumerTicket == null)
                    consumerTicket = registerCacheConsumer(ListManagedSearchesCache.class, this);
                List<NameId> searches = getCacheList(ListManagedSearchesCache.class, NameId.class);                

                // A null cache result leaves an empty child list, which stays in place until the
                // next invalidation.
                if (null != searches) {
                    for (NameId search: searches) {
                        // Each child links to the summary page with the search id as the UID query
                        // parameter; for example, id 42 gives "SearchSummary.jspx?UID=42".
                        String nodeURL = "SearchSummary.jspx?UID=" + search.getId();
                        ImagingNavigationNode inn =
                            new ImagingNavigationNode(search.getName(), nodeURL,  "/Images/summarysearch_qualifier.png");
                        inn.makeTaskflowCallbackNode();
                        childList.add(inn);
                    }
                }

            } catch (Exception e) {
                // Failures are logged and swallowed; whatever children were added before the
                // failure are kept and returned, and they stay in place until the next
                // invalidation.
                ExceptionHandler.logAndIgnoreException(lp, e);
            }
        }

        logger.exiting(lp);
        return childList;
    }

    /**
     * Set the child nodes of this navigation branch.
     * @param list The list of child nodes to be set.
     */
    public void setChildNodes(List<NavigationNode> list) {
        //No reason to allow to reset the list of child nodes
    }

    /**
     * Add a child node to this navigation branch.
     * @param navigationNode The new child node to be added.
     */
    public void addChild(NavigationNode navigationNode) {
        //No reason to allow to add to the list of child nodes
    }

    // Render the tree node only if the user can create search definitions or there are searches to list
    public boolean getRendered() {
        // getChildNodes may trigger the lazy build and the cache registration as a side effect of
        // this render check. A user without create permission and with zero searches gets a hidden
        // node.
        return (super.getSystemSecurity() != null && super.getSystemSecurity().getCanCreateSearchDefinition()) ||
               (getChildNodes() != null && getChildNodes().size() > 0);
    }

    /**
     * Get the URI of the icon for this navigation node
     *
     * @return The URI of the icon of the navigation node
     */
    public String getIconUrl() {
        return "/Images/search_qualifier.png";
    }

    /**
     * Signal to the branch that the cache that it depends on has been updated, i.e
     * the branch may want to invalidate any child nodes that were dependent upon,
     * or derived from, the cache data.
     */
    @Override
    public void InvalidateCache() {
        //invalidate the child nodes that were dependent upon the cache
        childList = null;
    }

    /**
     * Returns true to indicate that this is a child node of the ADMINISTRATE branch.
     * @return true, since this is a child node of the ADMINISTRATE branch
     */
   public boolean getIsAdministrationBranch() {
        return true;
    }

    /**
     * Clears the local children, then invalidates the navigation branch cache entries for this
     * class and for SearchNavigationBranch. The cacheType argument is not examined, so every
     * refresh has the same effect, and the result is always true.
     */
    public Boolean cacheWasRefreshed(Class cacheType) {
        InvalidateCache();
        this.invalidateNavigationBranchCache(this.getClass());
        this.invalidateNavigationBranchCache(SearchNavigationBranch.class);
        return true;
    }
}
