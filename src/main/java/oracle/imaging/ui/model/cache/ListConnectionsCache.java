/*
 * Lazily loads full Connection objects for every connection the user may view, keeps them, and
 * returns the same list until invalidated. The load takes two service calls: one lists the
 * connection name/ids, then a second fetches the connections themselves. invalidateInternalCache
 * clears the list so the next getInternalCache call fetches it again.
 */
package oracle.imaging.ui.model.cache;

import java.util.List;

import oracle.imaging.Connection;
import oracle.imaging.ConnectionService;
import oracle.imaging.NameId;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.exception.ImagingUIException;

/** 
Cache class the list of Imaging Connections
*/
public class ListConnectionsCache extends ImagingADFCache
{
    List<Connection> connectionList;
    
    protected Object getInternalCache() throws ImagingUIException
    {
    	LogPoint lp = logger.logEnteringMethod("getInternalCache");
    	try{
	        if (connectionList == null)
	        {
	        	LogPoint lpc = logger.logEnteringDependency("getConnectionService", ConnectionService.class);
	            try 
	            {
	                ConnectionService connectServ = getConnectionService();
	                List<NameId> conNameIds = connectServ.listConnections(getAbility());
	                // Fetches every section except security, permissions and history, so those
	                // parts of the cached connections are not filled in.
	                connectionList = connectServ.getConnections(conNameIds, Connection.SectionSet.allExcept(new Connection.SectionFlag[]{Connection.SectionFlag.SECURITY, Connection.SectionFlag.PERMISSIONS, Connection.SectionFlag.HISTORY}));
	                
	            } // try 
	            catch (Exception e) 
	            {
	                // Failures in either service call are wrapped in ImagingUIException;
	                // connectionList stays null, so the next call tries both steps again.
	                throw new ImagingUIException(e.getMessage(), e);
	            } // catch
	            
	            logger.logExitingDependency(lpc);
	        } // if
	        
	        return connectionList;
        }
        finally{ logger.exiting(lp);}
    }

    protected void invalidateInternalCache()
    {
        connectionList = null;
    }
    
    /**
     * The ability passed to listConnections, which limits the first call to connections the user
     * may view.
     */
    protected Connection.Ability getAbility()
    {
        return Connection.Ability.VIEW;
    }
}
