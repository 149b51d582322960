/*
 * Supplies the Applications branch of the administration navigation tree: its name, page, icon, a
 * toolbar with a create-application node, and one child node per managed application. Child and
 * toolbar lists are built lazily on first request and reused until invalidated. On first load the
 * branch registers itself as a consumer of ListManagedApplicationsCache. When that cache
 * refreshes, cacheWasRefreshed clears both lists and this branch's entry in the navigation tree
 * cache, so the next request rebuilds them.
 */
package oracle.imaging.ui.application.model.apps;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.NameId;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.cache.CacheConsumer;
import oracle.imaging.ui.model.cache.CacheConsumerTicket;
import oracle.imaging.ui.model.cache.ListManagedApplicationsCache;
import oracle.imaging.ui.model.navigation.ImagingNavigationNode;
import oracle.imaging.ui.model.navigation.NavigationBranch;
import oracle.imaging.ui.model.navigation.NavigationNode;
import oracle.imaging.ui.resources.ResourceStrings;

public class AppsNavigationBranch extends ImagingADFBean implements NavigationBranch, CacheConsumer {
    /**
     * Null means not yet built; InvalidateCache resets both lists to null.
     */
    List<NavigationNode> childList = null;
    List<NavigationNode> toolbarList = null;
    private String myName;

    private ResourceStrings resStrings = new ResourceStrings();

    /**
     * Set on the first successful cache read and never cleared, so registration happens once per
     * bean even though the lists are rebuilt many times.
     */
    CacheConsumerTicket cacheConsumerTicket;
    @Override
    public String getName() {
        if (myName == null) {
            myName = resStrings.getApplicationString("NAV_TREE_APPLICATIONS");
        }
        return myName;
    }

    @Override
    public String getUrl() {
        return "Applications.jspx";
    }

    @Override
    public List<NavigationNode> getToolbarNodes()
    {
        // Add Create Application node to the toolbar list (only once).
        if (toolbarList == null) {
            toolbarList = new ArrayList<NavigationNode>();
            // The create node appears only with create permission and outside Fusion Apps mode;
            // because the list is cached, a permission change shows only after invalidation.
            if (super.getSystemSecurity() != null && super.getSystemSecurity().getCanCreateApplicationDefinition() &&
                    !ServerInfo.isFusionAppsMode()) {
                String createApp = resStrings.getApplicationString("NAV_TREE_CREATE_APPLICATION");
                ImagingNavigationNode inn = new ImagingNavigationNode(createApp, "AppNew.jspx", "/Images/new_ena.png");
                toolbarList.add(inn);
            }
        }

        return toolbarList;
    }

    @Override
    public List<NavigationNode> getChildNodes() {
        final LogPoint lp = logger.logEnteringMethod("getChildNodes");
        if (childList == null) {
            childList = new ArrayList<NavigationNode>();
            // If the cache lookup throws, the error is logged and the nodes added so far are
            // returned but not kept, so the next call retries the lookup and the registration.
            try {
                final LogPoint lpd = logger.logEnteringDependency("getCacheList", ListManagedApplicationsCache.class);
                List<NameId> applications = super.getCacheList(ListManagedApplicationsCache.class, NameId.class);
                if (cacheConsumerTicket == null) {
                    // register as cache consumer only once
                    this.cacheConsumerTicket = super.registerCacheConsumer(ListManagedApplicationsCache.class, this);
                }
                logger.logExitingDependency(lpd);
                if (applications != null) {
                    for (NameId appNameId : applications) {
                        // Example: an application with id 7 gives the URL AppSummary.jspx?UID=7.
                        String nodeURL = "AppSummary.jspx?UID=" + appNameId.getId();
                        ImagingNavigationNode navNode =
                            new ImagingNavigationNode(appNameId.getName(), nodeURL,
                                                      "/Images/summaryapplication_qualifier.png");
                        navNode.makeTaskflowCallbackNode();

                        childList.add(navNode);
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.logAndIgnoreException(lp, e);
                List<NavigationNode> partial = childList;
                childList = null;
                logger.exiting(lp);
                return partial;
            }
        }
        logger.exiting(lp);

        return childList;
    }

    @Override
    public void setChildNodes(List<NavigationNode> list) {
    }

    @Override
    public void addChild(NavigationNode navigationNode) {
    }

    @Override
    public boolean getRendered() {
        // Shown whenever the user may create applications, even with none defined; otherwise only
        // when at least one child exists. Calling getChildNodes here builds the list and may
        // register the cache consumer.
        return (getSystemSecurity() != null && getSystemSecurity().getCanCreateApplicationDefinition()) ||
               (getChildNodes() != null && getChildNodes().size() > 0);
    }

    @Override
    public String getIconUrl() {
        return "/Images/workplace_qualifier.png";
    }

    @Override
    public void InvalidateCache() {
        childList = null;
        toolbarList = null;
    }

    @Override
    public boolean getIsAdministrationBranch() {
        return true;
    }

    /**
     * Always reports true after clearing both the local lists and the navigation tree's cached
     * copy of this branch.
     */
    public Boolean cacheWasRefreshed(Class cacheType) {
        InvalidateCache();
        // Also invalidate this branch in the navigation tree cache.
        this.invalidateNavigationBranchCache(this.getClass());
        return true;
    }
}
