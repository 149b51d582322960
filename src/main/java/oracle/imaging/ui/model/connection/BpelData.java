/*
 * Gives callers the cached list of connections from ListBpelConnectionsCache, and finds one
 * connection in that list by id. getConnection reads through listConnections, so both methods
 * always work on the same cached data.
 */
package oracle.imaging.ui.model.connection;

import java.util.List;

import oracle.imaging.Connection;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.cache.ListBpelConnectionsCache;

/**
 * data about the bpel connections
 */
public class BpelData extends ImagingADFBean
{
  /**
   * list all connection data 
   */
   
   public List<Connection> listConnections() throws Exception 
   {
        LogPoint lp = logger.logEnteringMethod("listConnections");
        try
        {
            // Get the list from a cache
            LogPoint lpd = logger.logEnteringDependency("getCacheList", ListBpelConnectionsCache.class);
            try
            {
                // The list comes from the shared cache through the base class, not from a new
                // query. The inner finally closes the dependency log point whether the read
                // returns or throws.
                List<Connection> bpelConnections = super.getCacheList(ListBpelConnectionsCache.class, Connection.class);  
                return bpelConnections;                   
            }
            finally
            {
                logger.logExitingDependency(lpd);
            }
        }
        finally
        {
            logger.exiting(lp);
        }
    }
   
    
    /**
     * get connection for an id
     * 
     * @param id
     * @return connection or null if not found
     * @throws Exception
     */
    public Connection getConnection(long id)
            throws Exception
    {
        LogPoint lp = logger.logEnteringMethod("getConnection");
        if (listConnections() != null)
        {
            // Returns the first connection whose id equals the argument. A null list or no match
            // falls through to null; for example, id 7 against ids 3 and 5 gives null.
            for (Connection connection : listConnections())
            {
                if (id == connection.getId())
                {
                    return connection;
                }
            }           
        }
        logger.exiting(lp);
        return null;
    }
}
