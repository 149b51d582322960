/*
 * Builds the administration navigation entry for managed connections: a title, a page link, one
 * child node per listed connection, and toolbar links for creating new connections. The child and
 * toolbar lists are built the first time they are asked for and then kept. Reading the connection
 * list also registers this object with ListManagedConnectionsCache. When that cache is later
 * refreshed, it calls cacheWasRefreshed, which drops the child list and the branch's navigation
 * cache entry. The next getChildNodes call then rebuilds the children from fresh data.
 */
package oracle.imaging.ui.model.connection;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.Connection;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.cache.CacheConsumer;
import oracle.imaging.ui.model.cache.CacheConsumerTicket;
import oracle.imaging.ui.model.cache.ListManagedConnectionsCache;
import oracle.imaging.ui.model.navigation.ImagingNavigationNode;
import oracle.imaging.ui.model.navigation.NavigationBranch;
import oracle.imaging.ui.model.navigation.NavigationNode;

/**
 * Navigation branch for connections
 */
public class ConnectionsNavigationBranch
    extends ImagingADFBean
    implements NavigationBranch, CacheConsumer
{
    static final String allConsumersPageUrl = "ConnectionBuilder.jspx";
    static final String allConsumersIconUrl = "/Images/workingSets_qualifier.png";

    static final String oneConsumersPageUrl = "ConnectionSummary.jspx";
    static final String oneConsumersIconUrl = "/Images/summaryinput_qualifier.png";

    /**
     * Resolved from resource strings on the first getName call and reused after that.
     */
    String myTitle;
    // cached list
    List<NavigationNode> childList = null;
    /**
     * Built once and never reset, not even by InvalidateCache, so the toolbar keeps the
     * permissions seen on the first call.
     */
    List<NavigationNode> toolbarList = null;

    /**
     * Set after the first successful cache read. A non-null value means this instance is already
     * registered as a consumer, so it registers only once.
     */
    CacheConsumerTicket consumerTicket = null;

    @Override
    public String getName()
    {
        if (myTitle == null)
        {
            myTitle =
                getResourceStrings().getCommonString("AFX_CONNECTION_NAV_TITLE");
        }
        return myTitle;
    }

    @Override
    public String getUrl()
    {
        return allConsumersPageUrl;
    }

    // get the connection list
    private List<Connection> getCachedConnectionsList()
        throws Exception
    {
        List<Connection> ret =
            getCacheList(ListManagedConnectionsCache.class, Connection.class);
        // Registration happens after the list read. If getCacheList throws, no consumer is
        // registered and the next call tries again.
        if (consumerTicket == null)
        {
            consumerTicket =
                    registerCacheConsumer(ListManagedConnectionsCache.class,
                                          this);
        }
        return ret;
    }

    /**
     * return child details as list. 
     * <p>
     * snapshot data is cached so that the view can use this to implement 
     * useful customisations.
     * @return List<NavigationNode> of children 
     */
    @Override
    public List<NavigationNode> getChildNodes()
    {
        LogPoint lp = logger.logEnteringMethod("getChildNodes");

        // A non-null list is returned as it is, even when empty; only InvalidateCache forces a
        // rebuild.
        if (childList == null)
        {
            childList = new ArrayList<>();

            // If reading the list fails, the exception is logged and swallowed. Any nodes added
            // before the failure are returned but not kept, so the next call rebuilds.
            try
            {
                List<Connection> li = getCachedConnectionsList();

                if (li != null)
                {
                    for (Connection connection : li)
                    {
                        Connection.Properties connProps = connection.getProperties();
                        
                        // Connections without properties and custom connections are not shown
                        if (connProps == null || connProps.getType() == Connection.ConnectionType.CUSTOM)
                        {
                            continue;
                        }
                        // The connection summary url depends on the type of connection - UCM or BPEL.
                        String summaryUrl = getConnectionSummaryURL(connection);

                        // Figure out the UI name
                        String nodeURL = summaryUrl + "?UID=" + connection.getId() ;

                        ImagingNavigationNode inn =
                            new ImagingNavigationNode(connection.getName(), nodeURL, oneConsumersIconUrl);

                        inn.makeTaskflowCallbackNode();
                        childList.add(inn);
                    }
                }
            }
            catch (Exception e)
            {
                // ignore it for now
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
    
    /**
     * Get the URL to the detail page that matches the connection type
     * @param theConnection
     * @return URL string to the detail page
     */
    private String getConnectionSummaryURL(Connection theConnection) throws Exception 
    {
        String url = null;
        Connection.Properties connProps = theConnection.getProperties();
        // Only REPOSITORY and WORKFLOW get a page. A REPOSITORY whose "repository.type" detail
        // equals UCM, ignoring case, breaks early with the UCM page. Any other repository value
        // falls through into the WORKFLOW case and gets the BPEL page. Every other type leaves the
        // result null.
        switch (connProps.getType())
        {
            case REPOSITORY:          
                Connection.Details details = theConnection.getDetails();
                String repoValue = details.get("repository.type");
                if ("UCM".equalsIgnoreCase(repoValue))
                {
                    url = "ConnectionSummaryUCM.jspx";
                    break;
                }
                // Other repository types fall through to the BPEL summary page

                // If the connection type is Workflow, go to BPEL summary page
            case WORKFLOW:
                url = "ConnectionSummaryBPEL.jspx";
                break;
            // If the connection type is neither Repository nor Workflow, there is no summary page
            default:
                break;
        }

        return url;
    }

    /**
     * return toolbar links as a list.
     * <p>
     * snapshot data is cached so that the view can use this 
     * to implement useful customisations.
     * @return List<NavigationNode> of toolbar links
     */
    @Override
    public List<NavigationNode> getToolbarNodes()
    {
        if (toolbarList == null)
        {
            toolbarList = new ArrayList<>();

            // Both create links appear only when system security exists and allows creating
            // connection definitions; otherwise an empty list is cached.
            if (super.getSystemSecurity() != null && super.getSystemSecurity().getCanCreateConnectionDefinition())
            {
                String url =
                    getResourceStrings().getConnectionString("HINT_CREATE_UCM_CONNECTION");
                ImagingNavigationNode inn =
                    new ImagingNavigationNode(url, "ConnectionUCM.jspx",
                                              "/Images/new_ena.png");
                toolbarList.add(inn);
                
                url =
                        getResourceStrings().getConnectionString("HINT_CREATE_BPEL_CONNECTION");
                inn =
                        new ImagingNavigationNode(url, "ConnectionBPEL.jspx",
                                                  "/Images/new_ena.png");
                toolbarList.add(inn);
            }
        }
        return toolbarList;
    }

    @Override
    public void setChildNodes(List<NavigationNode> newNodeSet)
    {
        // ignore
    }

    /**
     * add a node (not supported, ignored)
     * @param newNode
     */
    @Override
    public void addChild(NavigationNode newNode)
    {
        // ignore
    }

    /**
     * check if the node should be rendered. 
     * <p>
     * if there are not child nodes no point showing navigation node
     * @return boolean
     */
    @Override
    public boolean getRendered()
    {
        // True whenever the user can create connection definitions, even with no children.
        // Otherwise the result depends on the child list, and calling getChildNodes here builds
        // and caches that list if it does not exist yet.
        return (super.getSystemSecurity() != null && super.getSystemSecurity().getCanCreateConnectionDefinition()) || (getChildNodes() != null) && 
               (getChildNodes().size() > 0);
    }

    /**
     * get icon url
     * @return url as String
     */
    @Override
    public String getIconUrl()
    {
        return oneConsumersIconUrl;
    }

    /**
     * reset the caches
     */
    @Override
    public void InvalidateCache()
    {
        // Only the child list is cleared; the title and toolbar list keep their values.
        childList = null;
    }
    
   @Override
    public boolean getIsAdministrationBranch()
   {
       return true;
   }

    /**
     * this is callback operation from cache manager. If there is a change in the cache this method will be invoked
     * with one of the cache class which we have registered
     * @param cacheType
     * @return
     */
    public Boolean cacheWasRefreshed(Class cacheType)
    {
        // Clears this instance's child list, then asks the base class to drop the cached branch
        // for this class. Always returns true.
        InvalidateCache();
        invalidateNavigationBranchCache(getClass());
        return true;
    }

}
