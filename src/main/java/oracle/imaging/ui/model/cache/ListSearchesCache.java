/*
 * Lazily loads the name/ids of the saved searches the user may view from the search service, keeps
 * them, and returns the same list until invalidated. Getting the service and listing the searches
 * are wrapped in separate dependency log spans. invalidateInternalCache clears the list so the
 * next getInternalCache call goes back to the service.
 */
package oracle.imaging.ui.model.cache;

import java.util.List;

import oracle.imaging.InputService;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SearchService;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.exception.ImagingUIException;

/** 
Cache class the list of Imaging Searches
*/
public class ListSearchesCache extends ImagingADFCache
{
    List<NameId> searchesList;
    
    protected Object getInternalCache() throws ImagingUIException
    {
    	LogPoint lp = logger.logEnteringMethod("getInternalCache");
    	try{
	        if (searchesList == null)
	        {
	            try 
	            {
	            	LogPoint lpc = logger.logEnteringDependency("getInputService", this.getClass());
	                SearchService srchServ = getSearchService();
	                logger.logExitingDependency(lpc);

	                lpc = logger.logEnteringDependency("listInputs", InputService.class);
	                // Only this assignment fills the cache, so if getSearchService or listSearches
	                // throws, searchesList stays null.
	                searchesList = srchServ.listSearches(getAbility());
	                logger.logExitingDependency(lpc);
	            } // try 
	            catch (Exception e) 
	            {
	                // The failure is wrapped in ImagingUIException with the original as its cause;
	                // the next call runs the whole load again.
	                throw new ImagingUIException(e.getMessage(), e);
	            } // catch
	        } // if
	        
	        return searchesList;
    	} // try
    	finally{ logger.exiting(lp);}
    }

    protected void invalidateInternalCache()
    {
        searchesList = null;
    }
    
    /**
     * The ability passed to listSearches; a subclass can override it to list searches for another
     * ability.
     */
    protected Search.Ability getAbility()
    {
        return Search.Ability.VIEW;
    }
}
