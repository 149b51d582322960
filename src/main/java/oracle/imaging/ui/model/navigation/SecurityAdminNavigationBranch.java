/*
 * Builds the Security branch of the administration navigation tree, with one child entry for each
 * security area the current user may modify. getChildNodes asks the inherited SystemSecurity for
 * each area's modify permission and builds taskflow-callback ImagingNavigationNode children from
 * the page and icon constants. getRendered runs a similar permission test to decide whether the
 * branch shows at all. The child and toolbar lists are built lazily on first request and kept
 * until InvalidateCache clears them, so permission changes only appear after that call. The
 * child-editing methods do nothing, so the child list is driven only by permissions.
 */
package oracle.imaging.ui.model.navigation;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.resources.ResourceStrings;

public class SecurityAdminNavigationBranch
    extends ImagingADFBean
    implements NavigationBranch
{
    /**
     * Page returned by getUrl for the branch itself; the per-area constants below give each child
     * its page and icon.
     */
    final static String allSecurityPage = "Welcome.jspx";                        // top level node
    final static String allSecurityIcon = "/Images/key_ena.png";                    // the icon for all the security area
    final static String applicationsSecurityPage = "SecurityApps.jspx";      // URL for the app security node
    final static String searchesSecurityPage = "SecuritySearches.jspx";      // URL for the search security node
    final static String inputsSecurityPage = "SecurityInputs.jspx";          // URL for the input security node
    final static String connectionsSecurityPage = "SecurityConnections.jspx"; // URL for the connections security node
    final static String applicationsSecurityIcon =                               // icon for the app security node
      "/Images/applicationssecurity_qualifier.png";
    final static String searchesSecurityIcon =                                   // icon for the search security node
        "/Images/searchessecurity_qualifier.png";
    final static String inputsSecurityIcon =                                     // icon for the input security node
        "/Images/inputssecurity_qualifier.png";
    final static String connectionsSecurityIcon =                                // icon for the connections security node
        "/Images/applicationssecurity_qualifier.png";
    final static String solutionsSecurityIcon =                                  // icon for the solutions security node
        "/Images/applicationssecurity_qualifier.png";

    /**
     * Built once by getChildNodes and then reused; null means not yet built, or reset by
     * InvalidateCache.
     */
    private List<NavigationNode> childNodes;                                     // child nodes of the security tree node
    private List<NavigationNode> toolbarNodes;                                   // toolbar nodes - none
    private String myName;                                                       // my name
    /**
     * Each instance has its own ResourceStrings, used for the branch label and for every child
     * label.
     */
    ResourceStrings resStrings = new ResourceStrings();                          // resource strings

    /**
     * Gets the name of the node.  This value will be used as the label for the navigation tree.
     *
     * @return                                      the name of the node
     */
    public String getName()
    {
      // The label is looked up once and cached in myName; only a null lookup result would cause
      // another lookup on the next call.
      if( myName == null )
        myName = resStrings.getCommonString( "NAV_TREE_SEC" );
      return myName;
    }

    /**
     * Gets the URL for the node.  NOT used for master nodes
     *
     * @return                                      the URL for the page to display for this node
     */
    public String getUrl()
    {
      return allSecurityPage;
    }

    /**
     * Gets the array of child node objects from a parent object.  A master node should always have child nodes.
     * It is not neccessary for the child nodes to be an array - if your data provider returns something else,
     * you will not be able to use this array method, and may get the data directly.
     *
     * @return                                      all the child nodes under the master node
     */
    public List<NavigationNode> getChildNodes()
    {
      // Lazy build: the list is created on the first call and the same instance is returned
      // afterwards, so later permission changes are not seen until InvalidateCache resets it.
      if( childNodes == null )
        {
          // The list is assigned before the permission checks, so when no SystemSecurity is
          // available an empty list is cached and the branch has no children until invalidated.
          childNodes = new ArrayList<NavigationNode>();                        // make a new navigation node list
          if( super.getSystemSecurity() != null )
            {
              // One variable is reused across the areas, but each branch creates a fresh node
              // before adding it, so no node appears twice.
              ImagingNavigationNode inn = null;                                  // the node we will be working with
              // The checks run in a fixed order, which sets the display order: applications,
              // inputs, searches, connections, solutions. For example, a user allowed only inputs
              // and connections gets a two-entry list, with inputs first and connections second.
              if( super.getSystemSecurity().getCanModifyApplicationsSecurity() )  // can we see the apps security
                {
                  inn = new ImagingNavigationNode( resStrings.getCommonString( "NAV_TREE_SEC_APPS" ), applicationsSecurityPage, applicationsSecurityIcon );
                  inn.makeTaskflowCallbackNode();                                // app security is a tf callback node
                  childNodes.add( inn );                                         // add the item
                }
              if( super.getSystemSecurity().getCanModifyInputsSecurity() )        // can we see the inputs security
                {
                  inn = new ImagingNavigationNode( resStrings.getCommonString( "NAV_TREE_SEC_INPUTS" ), inputsSecurityPage, inputsSecurityIcon );
                  inn.makeTaskflowCallbackNode();                                // inputs security is a tf callback node
                  childNodes.add( inn );                                         // add the item
                }
              if( super.getSystemSecurity().getCanModifySearchesSecurity() )      // can we see the searches security
                {
                  inn = new ImagingNavigationNode( resStrings.getCommonString( "NAV_TREE_SEC_SEARCH" ), searchesSecurityPage, searchesSecurityIcon );
                  inn.makeTaskflowCallbackNode();                                // searches security is a tf callback node
                  childNodes.add( inn );                                         // add the item
                }
              if( super.getSystemSecurity().getCanModifyConnectionsSecurity() )      // can we see the connections security
                {
                  inn = new ImagingNavigationNode( resStrings.getCommonString( "NAV_TREE_SEC_CONNECTIONS" ), connectionsSecurityPage, connectionsSecurityIcon );
                  inn.makeTaskflowCallbackNode();                                // connections security is a tf callback node
                  childNodes.add( inn );                                         // add the item
                }
              if( super.getSystemSecurity().getCanModifySolutionsSecurity() )      // can we see the solutions security
                {
                  inn = new ImagingNavigationNode( resStrings.getCommonString( "NAV_TREE_SEC_SOLUTIONS" ), "SecuritySolutions", solutionsSecurityIcon );
                  inn.makeTaskflowCallbackNode();                                // solutions security is a tf callback node
                  childNodes.add( inn );                                         // add the item
                }
            }
        }
      return childNodes;
    }

    /**
     * Gets the array of all toolbar node objects from a parent object.  If this is not and empty list,
     * this menu item will be rendered and a callback will be done when this menu item is clicked.  If left
     * as an empty list, the menu will not be rendered.
     *
     * @return                                      the toolbar node list
     */
    public List<NavigationNode> getToolbarNodes()
    {
      // Creates one empty list lazily and returns the same instance on every call; nothing here
      // adds to it, so the toolbar menu stays unrendered.
      if( toolbarNodes == null )                                               // return an empty list
        toolbarNodes = new ArrayList<NavigationNode>();
      return toolbarNodes;
    }

    /**
     * set replacement child nodes.  No action.
     *
     * @param newNodeSet                            the new node set
     */
    public void setChildNodes( List<NavigationNode> newNodeSet )
    {

    }

    /**
     * add new child node.  No action.
     *
     * @param newNode                               the node to add
     */
    public void addChild( NavigationNode newNode )
    {

    }

    /**
     * Will the parent foldering menu be rendered.
     *
     * @return                                      a flag whether the node will be rendered or not
     */
    public boolean getRendered()
    {
      // The branch shows when a SystemSecurity exists and at least one of the applications,
      // inputs, searches, connections or solutions modify permissions holds; the permissions are read live on
      // each call rather than taken from the cached child list.
      if( super.getSystemSecurity() != null )                                  // got a system security instance
        return
            super.getSystemSecurity().getCanModifyApplicationsSecurity() ||    // we display if we can see any of the access
            super.getSystemSecurity().getCanModifyInputsSecurity() ||          // security areas
            super.getSystemSecurity().getCanModifySearchesSecurity() ||
            super.getSystemSecurity().getCanModifyConnectionsSecurity() ||
            super.getSystemSecurity().getCanModifySolutionsSecurity();
      return false;                                                            // else no display
    }

    /**
     * Get the icon URL for this node.
     *
     * @return                                      the icon URL
     */
    public String getIconUrl()
    {
      return allSecurityIcon;
    }

    /**
     * mark the node cache to be no longer valid.
     */
    public void InvalidateCache()
    {
      // Both caches are dropped, so the next getChildNodes re-reads permissions and the next
      // getToolbarNodes makes a new list; the cached label in myName is kept.
      childNodes = null;
      toolbarNodes = null;
    }

    /**
     * Should the node be rendered as a branch of the administration menu.
     *
     * @return                                      true if we should
     */
    public boolean getIsAdministrationBranch()
    {
      // Always true, which places this branch under the administration menu, unlike the tools
      // branch, which returns false.
      return true;
    }
}
