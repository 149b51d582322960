/*
 * Reads repository connections from ListRepositoryConnectionsCache and offers two lookups over
 * that list: one by id, and one that takes the first entry as the system repository. Each method
 * closes its log points in finally blocks, so the exit is logged on a normal return and on an
 * exception alike.
 */
package oracle.imaging.ui.model.connection;

import java.util.List;

import oracle.imaging.Connection;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.cache.ListRepositoryConnectionsCache;
import oracle.imaging.ui.model.exception.ImagingUIException;

public class RepositoryData extends ImagingADFBean
{   
 
    public List<Connection> listRepositories() throws ImagingUIException
    {
        LogPoint lp = logger.logEnteringMethod("listRepositories");
        try
        {
            // Get the list from a cache
            LogPoint lpd = logger.logEnteringDependency("getCacheList", ListRepositoryConnectionsCache.class);
            try
            {
                // Reads from the cache through the base class. The inner finally closes the
                // dependency log point even if the read throws ImagingUIException.
                List<Connection> repositories = super.getCacheList(ListRepositoryConnectionsCache.class, Connection.class);
                return repositories;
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
     * get Repository for an id
     * 
     * @param id
     * @return repository or null if not found
     * @throws Exception
     */
    public Connection getRepository(long id) throws Exception
    {
        LogPoint lp = logger.logEnteringMethod("getRepository");
        try
        {
            List<Connection> repositories = listRepositories();
            if (repositories != null)
            {
                // A linear search that returns the first connection with a matching id. Returns
                // null when the list is null or nothing matches.
                for (Connection repository : repositories)
                {
                    if (id == repository.getId())
                    {
                        return repository;
                    }
                }
            }
            
            return null;
        }
        finally
        {
            logger.exiting(lp);
        }
    }
    
    /**
     * get the first repository for the system
     * 
     * @return repository connection or null if not found
     * @throws Exception
     */
    public Connection getSystemRepository() throws Exception
    {
        LogPoint lp = logger.logEnteringMethod("getSystemRepository");
        try
        {
            List<Connection> repositories = listRepositories();
            if (repositories != null)
            {
                // "First" means index 0 in the order the cache returns. An empty list and a null
                // list both give null.
                return repositories.size() > 0 ? repositories.get(0) : null;
            }
            
            return null;
        }
        finally
        {
            logger.exiting(lp);
        }
    }


    
}
