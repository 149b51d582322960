/*
 * Wraps a NavigationBranch for the navigation tree and turns any exception from it into a fallback
 * value: an empty string, an empty list, false, or a default icon. Most getters first check that a
 * user is logged in and return empty results otherwise, so the branch is not queried without a
 * login. Child nodes are fetched from the branch on every call. Toolbar nodes, the groups flag and
 * the icon preference are computed once and reused. Disclosure state is held here and mirrored to
 * the branch when it implements NavigationBranchExpandSpecifier. With accordion auto-collapse on,
 * opening one top-level branch closes its siblings through the parent tree.
 */
package oracle.imaging.ui.model.navigation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.faces.event.ActionEvent;

import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.ui.backing.ImagingNavigationTree;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.navigation.tools.ExternalTool;
import oracle.imaging.ui.model.preferences.user.NavigationBranchesDisplayIcons;

import org.apache.myfaces.trinidad.event.DisclosureEvent;

/**
 * Wrap a NavigationBranch object for use in the ImagingNavigationTree.  
 * 
 * If any problem occurs in the lifecycle of a NavigationBranch element
 * this class makes sure no exception falls out to the ADF task flow engine
 */
public class SafeNavigationBranchWrapper extends ImagingADFBean {
    NavigationBranch internalBranch;
    /**
     * The same object as internalBranch, set only when the branch implements
     * NavigationBranchExpandSpecifier. When null, disclosure changes are kept only in this
     * wrapper.
     */
    NavigationBranchExpandSpecifier internalBranchExpandSpecifier;
    /**
     * Overwritten on each getChildNodes call, so it holds the last read rather than serving as a
     * cache.
     */
    List<NavigationNode> safeChildNodes;
    /**
     * Filled once by getToolbarNodes and kept for the life of the wrapper; InvalidateCache does
     * not clear it.
     */
    List<NavigationNode> toolbarChildNodes;
    int myIndex;
    ImagingNavigationTree parent;
    /**
     * Null means not yet computed; InvalidateCache resets it to null.
     */
    Boolean hasGroups;
    boolean isDisclosed = false;
    
    private NavigationBranchesDisplayIcons sessionSkinSelector;
    
    public SafeNavigationBranchWrapper() {
        super();
    }
    
    public Boolean getUseMenu() {
        // A menu is needed only for two or more toolbar commands; zero or one give false.
        if(getToolbarNodes().size() > 1) {
            return true;
        }
        
        return false;
    }
    
    public String getFirstCommandIconUrl() {
        if(getToolbarNodes().size() > 0) {
            return getToolbarNodes().get(0).getIconUrl();
        }
        
        return null;
    }

    /**
     * Return true when all of the nodes directly under 
     * the current branch are groups
     */
    public Boolean getHasGroups() {
        // An empty child list yields true, since the loop finds no non-group node. The result is
        // kept until InvalidateCache.
        if (this.hasGroups == null) {
            List<NavigationNode> nodes = getChildNodes();
            this.hasGroups = true;
            Iterator it = nodes.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (!(NavigationNodeGroup.class.isAssignableFrom(o.getClass()))) {
                    this.hasGroups = false;
                    break;
                }
            }
        }
        return this.hasGroups;
    }
    
    public SafeNavigationBranchWrapper(NavigationBranch internalBranch,
                             int myIndex,
                             ImagingNavigationTree parent) {
        this.internalBranch = internalBranch;
        this.myIndex = myIndex;
        this.parent = parent;
        // Branches that implement NavigationBranchExpandSpecifier choose whether they start open;
        // all other branches start closed.
        if (NavigationBranchExpandSpecifier.class.isAssignableFrom(this.internalBranch.getClass())) {
            this.internalBranchExpandSpecifier = (NavigationBranchExpandSpecifier) internalBranch;
            this.isDisclosed = internalBranchExpandSpecifier.getInitialExpandedState();
        }
    }
    
    public Integer getChildSize() {
        return this.getChildNodes().size();
    }
    
    public String getName() {
        // Without a login, each text getter returns "" and the branch is not queried.
        if (!super.getIsLoggedIn()) {
            return "";
        }
        String safeName = ""; 
        NavigationBranch nb = this.getInternalBranch();
        try {
            // A null or failing name becomes a message naming the branch class, such as "Name
            // value was null from " plus that class name, so the tree still shows something
            // identifiable.
            safeName = getInternalBranch().getName();
            if (safeName == null) {
               safeName = "Name value was null from " + nb.getClass().getName(); 
            }
        } 
        catch (Exception e) {
            reportErrorInUI(e);
            safeName = "Name value caused error in " + nb.getClass().getName();
        }
        return safeName;
    }
    
    public boolean isTypeMatch(String searchedType) {
        String curClassName = internalBranch.getClass().getName();
        // Compares against the fully qualified class name exactly, so a simple name or a
        // superclass name does not match.
        if (curClassName.compareTo(searchedType) == 0) {
            return true;
        }
            return false;
    }
    
    public String getUrl() {
        if (!super.getIsLoggedIn()) {
            return "";
        }
        
        String safeUrl = "";
        NavigationBranch nb = this.getInternalBranch();
        try {
            safeUrl = getInternalBranch().getUrl(); 
            if (safeUrl == null) {
                safeUrl = "Url value was null from " + nb.getClass().getName(); 
            }
        }
        catch (Exception e) {
            reportErrorInUI(e);
            safeUrl = "Url value caused error in " + nb.getClass().getName();
        }
        return safeUrl;
    }
    
    public boolean getHasChildren() {
        return this.getChildNodes().size() > 0;
    }
    
    public List<NavigationNode> getChildNodes() {
        if (!super.getIsLoggedIn()) {
            return new ArrayList<NavigationNode>();
        }
                
        try {
            // The branch is asked again on every call, so getChildSize, getHasChildren and
            // getInlineStyle each trigger a fresh read. A null result or an exception gives an
            // empty list.
            this.safeChildNodes = getInternalBranch().getChildNodes();
            if (this.safeChildNodes == null) {
                this.safeChildNodes = new ArrayList<NavigationNode>();
            }
        }
        catch (Exception e) {
            this.safeChildNodes = new ArrayList<NavigationNode>();
            ExceptionHandler.logAndIgnoreException(e);
        }
        
        return safeChildNodes;
    }
    
    public void setChildNodes(List<NavigationNode> newNodeSet) {
        if (!super.getIsLoggedIn()) {
            return;
        }
        try {
            getInternalBranch().setChildNodes(newNodeSet);
            // The local copy is dropped only after a successful change; on failure the error is
            // shown in the UI.
            this.safeChildNodes=null;
        } catch (Exception e) {
            reportErrorInUI(e);}
    }

    public void addChild(NavigationNode newNode) {
        if (!super.getIsLoggedIn()) {
            return;
        }
        try {
            getInternalBranch().addChild(newNode);
            this.safeChildNodes = null;
        } catch (Exception e) {
            reportErrorInUI(e);
        } 
    }
    
    public boolean getRendered() {
        // Unlike the other getters, this one does not check the login; any exception hides the
        // branch.
        boolean safeRender = false;
        try {
            safeRender = getInternalBranch().getRendered();
        } catch (Exception e) {
            reportErrorInUI(e);
            safeRender = false;
        } 
        return safeRender;
    }

 
    public String getIconUrl() {
       if (!super.getIsLoggedIn()) {
            return "";
        }
        String safeIconUrl = "";
        NavigationBranch nb = this.getInternalBranch();
        try {
            safeIconUrl = getInternalBranch().getIconUrl(); 
            if (safeIconUrl == null) {
                logger.finest("IconUrl value was null from " + nb.getClass().getName() + ". Applying Default Icon.");
                // A missing icon and a failing call both fall back to the same default image, and
                // each is logged at the finest level.
                safeIconUrl = "Images/defaultTreeNode.gif"; 
            }
        }
        catch (Exception e) {
            reportErrorInUI(e);
            logger.finest("IconUrl errored from " + nb.getClass().getName() + ". Applying Default Icon.");
            safeIconUrl = "Images/defaultTreeNode.gif";
        }
        return safeIconUrl;  
    }

    public void InvalidateCache() {
        if (!super.getIsLoggedIn()) {
            return;
        }
        // Resets the branch's own cache and the values derived from it here, so the next reads
        // recompute them.
        getInternalBranch().InvalidateCache();
        this.safeChildNodes = null;
        this.hasGroups = null;
    }
    
    public void setInternalBranch(NavigationBranch newinternalBranch) {
        this.internalBranch = newinternalBranch;
    }

    public NavigationBranch getInternalBranch() {
        return internalBranch;
    }

    public Boolean getDiscloseNode() {
        return this.isDisclosed;
    }
    
    
    public String disclosureListener(DisclosureEvent actionEvent) {
        // The state is toggled rather than read from the event, so it stays in step only if every
        // expand or collapse produces exactly one event.
        this.isDisclosed = !this.isDisclosed;
        if (this.internalBranchExpandSpecifier != null) {
            this.internalBranchExpandSpecifier.expandedStateChange(this.isDisclosed);
        }
        // With auto-collapse on, opening this branch closes every other top-level branch and
        // notifies their specifiers. Closing this branch leaves the others as they are.
        if (isAutoCollapseAccordianPanels() && isDisclosed) {
            List<SafeNavigationBranchWrapper> allTopLevelNodes = parent.getTopLevelNodes(); 
                if (allTopLevelNodes != null) {
                    for (SafeNavigationBranchWrapper currNode : allTopLevelNodes) {
                        if (currNode != this) {
                            currNode.isDisclosed = false;
                            if (currNode.internalBranchExpandSpecifier != null) { 
                                currNode.internalBranchExpandSpecifier.expandedStateChange(false);
                            }
                        }
                    }
                }
            }
        return "";
    }
    
    public boolean getIsAdministrationBranch() {
        return this.getInternalBranch().getIsAdministrationBranch();
    }
    
    public String managementNavigationListener(ActionEvent actionEvent) {
        navigateToURL(this.getUrl(),actionEvent);
        return "";
    }
    
    public List<NavigationNode> getToolbarNodes() {
        if (!getIsLoggedIn()) {
            return new ArrayList<NavigationNode>();
        }
        try {
            // Computed once; later calls return the same list even if the branch's nodes change.
            if (this.toolbarChildNodes == null) {
                NavigationBranch nb = this.getInternalBranch();
                if (nb != null) {
                    this.toolbarChildNodes = nb.getToolbarNodes();
                    if (this.toolbarChildNodes == null) {
                        this.toolbarChildNodes = new ArrayList<NavigationNode>();
                    } else {
                        // hack to properly process any nodes that execute taskflows
                        for(NavigationNode nn : this.toolbarChildNodes) {
                            // This changes the node objects the branch returned, not copies.
                            // ImagingNavigationNode entries become task-flow callback nodes, while
                            // ExternalTool nodes are left as they are.
                            if (ImagingNavigationNode.class.isAssignableFrom(nn.getClass()) &&
                                !(ExternalTool.class.isAssignableFrom(nn.getClass()))
                                ) {
                                ((ImagingNavigationNode) nn).makeTaskflowCallbackNode();
                            }
                        }
                    }
                } else {
                    this.toolbarChildNodes = new ArrayList<NavigationNode>();
                }
            }
        } catch (Exception e) {
            // Any failure yields an empty toolbar, which is then kept like a normal result.
            this.toolbarChildNodes = new ArrayList<NavigationNode>();
            reportErrorInUI(e);
        }
        
        return this.toolbarChildNodes;
    }

    /**
     *  hack to allow dynamic grow/shrink resizing
     */
    public String getInlineStyle() {
        String retStyle = null;
        
        int count = this.getChildNodes().size();
                
        // Up to ten rows get 20px each plus 5px for the border; for example, 3 children give
        // "height:65px" and 10 give "height:205px". Above ten, the height stays at 205px.
        if (count > 10) {
            retStyle = "height:205px"; 
        } else {
           Integer pxCount = (count * 20) + 5;  // 20 pixels per + base bordering
           retStyle = "height:" + pxCount.toString() + "px";
        }
        
        return retStyle;
    }
    
    
    
    public Boolean getShowChildIcons() {
        // The preference object is fetched once per wrapper, and its current value is read on each
        // call.
        return getNavigationBranchesDisplayIcons().getValue();
    }
    
    private NavigationBranchesDisplayIcons getNavigationBranchesDisplayIcons() {
        if (this.sessionSkinSelector == null) {
            this.sessionSkinSelector = 
                    this.getPreferenceImplementor(NavigationBranchesDisplayIcons.class);
        }
        return this.sessionSkinSelector;
    }
}
