/*
 * The navigation tree's branch of the searches the user may run: one node a search read from the
 * ListSearchesCache, opening its search form (SearchForm.jspx?UID=ID). The nodes are built on the
 * first request and kept until the cache reports a refresh; the branch shows only when there are
 * searches.
 */
package oracle.imaging.ui.search;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.NameId;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.cache.CacheConsumer;
import oracle.imaging.ui.model.cache.CacheConsumerTicket;
import oracle.imaging.ui.model.cache.ListSearchesCache;
import oracle.imaging.ui.model.navigation.ImagingNavigationNode;
import oracle.imaging.ui.model.navigation.NavigationBranch;
import oracle.imaging.ui.model.navigation.NavigationNode;

/**
 * Builds one navigation node per search the searches cache lists, and rebuilds them only after the
 * cache calls back. getChildNodes registers this bean as the cache's consumer on the first build,
 * reads the list and wraps each entry in a task-flow callback node. getRendered goes through
 * getChildNodes, so asking whether to render is enough to trigger the build. cacheWasRefreshed
 * drops the nodes so that the next request reads the cache again.
 */
public class SearchNavigationBranch extends ImagingADFBean implements NavigationBranch, CacheConsumer {
    /**
     * Null until the first request and again after a refresh; a non-null list, even an empty one,
     * is returned as it is without reading the cache.
     */
    List<NavigationNode> childList = null;
    /**
     * Set on the first build and then kept, so a rebuild after a refresh does not register this
     * bean again.
     */
    CacheConsumerTicket consumerTicket = null;

    public String getName() {
        return getResourceStrings().getSearchString("NAV_SEARCHES");
    }

    public String getUrl() {
        return ImagingADFBean.KEY_SEARCH_FORM;
    }

    public String getIconUrl() {
        return "/Images/search_qualifier.png";
    }

    public List<NavigationNode> getToolbarNodes() {
        return new ArrayList<NavigationNode>();
    }

    public List<NavigationNode> getChildNodes() {
        if (childList == null) {
            // The list is assigned before the read, so when the read throws, the nodes added so
            // far are kept and returned until the next refresh.
            childList = new ArrayList<NavigationNode>();
            try {
                if (consumerTicket == null)
                    consumerTicket = registerCacheConsumer(ListSearchesCache.class, this);
                List<NameId> searches = getCacheList(ListSearchesCache.class, NameId.class);
                if (null != searches) {
                    for (NameId search : searches) {
                        // A search with id 42 gets the search form key with ?UID=42 appended as
                        // its URL.
                        ImagingNavigationNode node = new ImagingNavigationNode(search.getName(),
                            ImagingADFBean.KEY_SEARCH_FORM + "?UID=" + search.getId(), "/Images/search_qualifier.png");
                        node.makeTaskflowCallbackNode();
                        childList.add(node);
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.logAndIgnoreException(e);
            }
        }
        return childList;
    }

    public void setChildNodes(List<NavigationNode> list) {
    }

    public void addChild(NavigationNode navigationNode) {
    }

    public boolean getRendered() {
        return !getChildNodes().isEmpty();
    }

    public void InvalidateCache() {
        childList = null;
    }

    public boolean getIsAdministrationBranch() {
        return false;
    }

    public Boolean cacheWasRefreshed(Class cacheType) {
        // Any cache type clears the nodes, since the argument is not checked.
        InvalidateCache();
        return true;
    }
}
