/*
 * Supplies the navigation tree's branch of managed input definitions. It builds one child node per
 * input read from the shared ListManagedInputsCache, and adds a toolbar "create" node when the
 * user's security allows it. Child nodes are built on the first getChildNodes call and kept until
 * InvalidateCache or a cache refresh notification clears them; the next call then rebuilds them
 * from the cache. The first cache read also registers this object as a cache consumer, which is
 * how cacheWasRefreshed later gets called.
 */
package oracle.imaging.ui.model.inputs;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.NameId;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.cache.CacheConsumer;
import oracle.imaging.ui.model.cache.CacheConsumerTicket;
import oracle.imaging.ui.model.cache.ListManagedInputsCache;
import oracle.imaging.ui.model.navigation.ImagingNavigationNode;
import oracle.imaging.ui.model.navigation.NavigationBranch;
import oracle.imaging.ui.model.navigation.NavigationNode;

/**
 * Navigation branch listing the managed input definitions.
 */
public class InputsNavigationBranch extends ImagingADFBean implements NavigationBranch, 
                                                                      CacheConsumer {
    static final String allInputsPageUrl = "InputBuilder.jspx";
    static final String allInputsIconUrl = "/Images/workingSets_qualifier.png";
    
    static final String oneInputPageUrl = "InputSummary.jspx";
    static final String oneInputsIconUrl = "/Images/summaryinput_qualifier.png";
    
    /**
     * Built on demand by getChildNodes; null means it must be rebuilt on the next read.
     */
    List<NavigationNode> childList;
    List<NavigationNode> toolbarList;
    /**
     * Non-null once this branch has registered for refresh notifications, so registration happens
     * at most once per instance.
     */
    CacheConsumerTicket consumerTicket;
    /**
     * Resolved title; the resource lookup in getName happens only on the first call.
     */
    String myTitle;
    
    public InputsNavigationBranch() {
        super();
    }
    
    public String getName() {
        if (myTitle == null) {
            myTitle = getResourceStrings().getInputString("TITLE_INPUT_BRANCH");
        }
        return myTitle;
    }

    public String getUrl() {
        return allInputsPageUrl;
    }


    public String getIconUrl() {
        return allInputsIconUrl;
    }


    // Reads the cached inputs list and registers for refresh notifications on first use.
    private List<NameId> getCachedInputsList() throws Exception {
        List<NameId> ret = getCacheList(ListManagedInputsCache.class, 
                                        NameId.class);
        
        // Registration comes after the read, so a read that throws skips registration, and the
        // next call attempts both again.
        if (this.consumerTicket == null) {
            this.consumerTicket = registerCacheConsumer(ListManagedInputsCache.class, this);
        }
        
        return ret;
    }
    
    public List<NavigationNode> getToolbarNodes() {
        // The toolbar list is decided once and then reused, so a later change in permissions is
        // not reflected.
        if (this.toolbarList == null) {
            this.toolbarList = new ArrayList<NavigationNode>();
            // The create node is added only when a security object exists and it allows creating
            // input definitions.
            if (super.getSystemSecurity() != null && super.getSystemSecurity().getCanCreateInputDefinition()) {
                this.toolbarList.add(new ImagingNavigationNode(getResourceStrings().
                                                               getInputString("NAV_TREE_CREATE_INPUT"),
                                                               allInputsPageUrl,
                                                               "/Images/new_ena.png"));
                
            }
        }
        
        return this.toolbarList;
    }
    
    public List<NavigationNode> getChildNodes() {
        LogPoint lp = logger.logEnteringMethod("getChildNodes");
        if (this.childList == null) {
            this.childList = new ArrayList<NavigationNode>();
            try {
                // Any exception from the cache read or from building nodes is logged and ignored.
                // Whatever nodes were added so far are returned but not kept, so the next call rebuilds.
                List<NameId> li = this.getCachedInputsList();
                if (li != null) {
                    Object[] oli = li.toArray();
                    for (int i = 0; i < oli.length; i++) {
                        NameId nid =  (NameId) oli[i];
                        // Each node links to the summary page for its input; for example, an id of
                        // 42 gives "InputSummary.jspx?UID=42".
                        String nodeURL = oneInputPageUrl + "?UID=" + nid.getId();
                        ImagingNavigationNode inn = new ImagingNavigationNode(nid.getName(), 
                                                                              nodeURL, 
                                                                              oneInputsIconUrl);
                        inn.makeTaskflowCallbackNode();
                        this.childList.add(inn);
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.logAndIgnoreException(lp, e);
                List<NavigationNode> partial = this.childList;
                this.childList = null;
                logger.exiting(lp);
                return partial;
            }         
        }
        logger.exiting(lp);
        return this.childList;
    }
    
    
    public void setChildNodes(List<NavigationNode> newNodeSet) {
        // does nothing intentionally.  this is a dynamic node
    }

    public void addChild(NavigationNode newNode) {
        // does nothing intentionally.  this is a dynamic node
    }

    public boolean getRendered() {
        // The branch shows when the user can create inputs or at least one input exists. The
        // second getChildNodes call reuses the list cached by the first.
        return (super.getSystemSecurity() != null && super.getSystemSecurity().getCanCreateInputDefinition()) ||
               this.getChildNodes() != null && this.getChildNodes().size() > 0;
    }

    public void InvalidateCache() {
        // Clears the shared cache entry as well as the local nodes, so the rebuild reads fresh
        // data rather than the old cached list.
        this.invalidateCache(ListManagedInputsCache.class);
        this.childList = null;
    }

    public boolean getIsAdministrationBranch() {
        return true;
    }
    
    public Boolean cacheWasRefreshed(Class cacheType) {
        // Called through the consumer registration; dropping the node list makes the next
        // getChildNodes read the refreshed cache.
        childList = null;
        return true;
    }
}
