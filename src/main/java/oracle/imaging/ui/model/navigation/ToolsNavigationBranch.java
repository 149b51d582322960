/*
 * Builds the Tools branch of the navigation tree from a configurable list of tool classes.
 * getAllNodes reads the "NavigationTools" property list once, instantiates each entry reflectively
 * and gives tools of type NonStaticTool a back reference to this branch. getChildNodes then
 * filters that master list: ToolNode tools are kept only when getRenderTool is true, and kept
 * ImagingNavigationNode entries that are not ExternalTool become taskflow callback nodes.
 * InvalidateCache and rebuildToolCache drop only the filtered list, so the same tool instances are
 * filtered again rather than created again.
 */
package oracle.imaging.ui.model.navigation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.navigation.tools.ExternalTool;
import oracle.imaging.ui.model.navigation.tools.NonStaticTool;
import oracle.imaging.ui.model.navigation.tools.ToolParent;

public class ToolsNavigationBranch
    extends ImagingADFBean
    implements NavigationBranch, ToolParent
{
    static final String newDocumentURL = "DocumentEdit.jspx";
    static final String allToolsIconUrl = "/Images/configure_ena.png";
    /**
     * Filtered, displayable subset of allNodes; null until getChildNodes builds it, and again
     * after InvalidateCache.
     */
    private List<NavigationNode> childNodes;
    /**
     * Every tool instance created from configuration; it is built once and never cleared, so tools
     * keep their state across cache rebuilds.
     */
    private List<NavigationNode> allNodes;
    private String myName;

    /**
     * Gets the name of the node.  This value will be used as the label for the navigation tree.
     *
     * @return                                      the name of the node
     */
    public String getName()
    {
      // The label comes from the user-visible common strings and is fetched once, then cached in
      // myName.
      if( myName == null )
        myName = super.getResourceStrings().getUserCommonString( "NAV_TREE_TOOLS" );
      return myName;
    }

    /**
     * Gets the URL for the node.  NOT used for master nodes
     *
     * @return                                      the URL for the page to display for this node
     */
    public String getUrl()
    {
      return newDocumentURL;
    }

    /**
     * Gets the array of all possible tools as defined in the configuration.
     *
     * @return                                  the list
     */
    protected List<NavigationNode> getAllNodes()
    {
      final LogPoint lp = logger.logEnteringMethod( "getAllNodes" );
      try
        {
          if( allNodes == null )
            {
              // Each configured value names one tool; a missing property yields null and leaves
              // allNodes empty.
              List<String> toolBeanList = super.getValueListFromProperties( "NavigationTools" );
              allNodes = new ArrayList<NavigationNode>();
              if( toolBeanList != null )
                for( Iterator it = toolBeanList.iterator(); it.hasNext(); )
                  {
                    String toolBeanType = (String)it.next();
                    NavigationNode nbBean = null;
                    // A value containing a dot is treated as a fully qualified class name and
                    // instantiated with its no-argument constructor; other values go to the
                    // managed-bean lookup in the else branch.
                    if( toolBeanType.contains( "." ) )
                      {
                        Class navNode = null;
                        try
                          {
                            navNode = Class.forName( toolBeanType );         // make class from string
                          }
                        catch( ClassNotFoundException e )
                          {
                            // An unknown class is logged and skipped, and the loop continues with
                            // the next entry.
                            logger.logException( lp, e );
                            navNode = null;
                          }
                        if( navNode != null )
                          try
                            {
                              // A class that is not a NavigationNode throws ClassCastException
                              // here, which is not caught locally: the outer handler logs it, the
                              // remaining entries are not processed, and the partly filled
                              // allNodes stays cached.
                              nbBean = (NavigationNode)navNode.newInstance();  // get a bean of that type
                            }
                          catch( InstantiationException e )
                            {
                              logger.logException( lp, e );
                            }
                          catch( IllegalAccessException e )
                            {
                              logger.logException( lp, e );
                            }
                        if( nbBean != null )
                          {
                            // Only NonStaticTool tools get this branch as their parent, which
                            // gives them a reference back to this branch.
                            if( NonStaticTool.class.isAssignableFrom( nbBean.getClass() ) )
                              ((NonStaticTool)nbBean).setParent( this      );
                            logger.finest( lp, "Bean [" + toolBeanType + "] added to all nodes." );
                            allNodes.add( nbBean );
                          }
                        else
                          logger.finest( lp, "Bean [" + toolBeanType + "] restulted in a null - not added." );
                      }
                    else
                      {
                        logger.finest( lp, "Get managed bean: " + toolBeanType );
                        nbBean = getAdfManagedBean( toolBeanType, NavigationNode.class );
                        if( nbBean != null )
                          allNodes.add( nbBean );
                      }
                  }
            }
        }
      catch( Exception e )
        {
          logger.logException( lp, e );
        }
      finally
        {
          logger.exiting( lp );
        }
      return allNodes;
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
      final LogPoint lp = logger.logEnteringMethod( "getChildNodes" );
      try
        {
          if( childNodes == null )
            {
              // The list is assigned before the loop, so if a tool throws during filtering, the
              // entries added so far are cached and returned.
              childNodes = new ArrayList<NavigationNode>() ;                   // initialize the list
              // Reuses the master list from getAllNodes, so filtering never creates tools again.
              List<NavigationNode> allPossibleNodes = getAllNodes();            // get all the posble tools
              for( NavigationNode nn: allPossibleNodes )
                {
                  Boolean addNode = true;                                      // assume we will add the node
                  // Only tools that implement ToolNode are filtered; any other node is always
                  // included. For example, a ToolNode whose getRenderTool returns false is logged
                  // as not added and left out.
                  if( ToolNode.class.isAssignableFrom( nn.getClass() ) )
                    {
                      ToolNode tn = (ToolNode)nn;                              // is it tool node
                      addNode = tn.getRenderTool();                            // if not--include it  (if so --check)
                    }
                  if( addNode )
                    {
                      logger.finest( lp, "Bean [" + nn.getClass() + "] added." );
                      // Kept imaging nodes are marked as taskflow callback nodes, except
                      // ExternalTool nodes, which are added without that change.
                      if( ImagingNavigationNode.class.isAssignableFrom( nn.getClass() ) )
                        {
                          if( !ExternalTool.class.isAssignableFrom( nn.getClass() ) )
                            {
                                ((ImagingNavigationNode)nn).makeTaskflowCallbackNode();
                            }
                        }
                      childNodes.add( nn );                                    // add the node
                    }
                  else
                    logger.finest( lp, "Bean [" + nn.getClass() + "] not added." );
                }
            }
        }
      catch( Exception e )
        {
          logger.logException( lp, e );
        }
      finally
        {
          logger.exiting( lp );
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
      // Returns a new empty list on every call, so the tools branch never shows a toolbar menu.
      return new ArrayList<NavigationNode>();                                  // no nodes to return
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
      // Builds the child list if needed; the branch is hidden when no configured tool passed the
      // filter.
      return getChildNodes().size() > 0;                                       // display node if at least one child
    }

    /**
     * Get the icon URL for this node.
     *
     * @return                                      the icon URL
     */
    public String getIconUrl()
    {
      return allToolsIconUrl;
    }

    /**
     * mark the node cache to be no longer valid.
     */
    public void InvalidateCache()
    {
      // allNodes is kept, so the next getChildNodes asks each existing tool again whether it
      // should render.
      childNodes = null;                                                       // invalidate our node set
    }

    /**
     * Should the node be rendered as a branch of the administration menu.
     *
     * @return                                      true if we should
     */
    public boolean getIsAdministrationBranch()
    {
      // Always false, which keeps the tools branch out of the administration menu.
      return false;
    }

    /**
     * Force the child tool list to be rebuilt.
     */
    public void rebuildToolCache()
    {
      InvalidateCache();                                                       // do that
    }
}
