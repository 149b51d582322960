/*
 * Lazily loads the list of applications the user may view from the application service, keeps it,
 * and hands back the same list on every later call. getInternalCache fills the list only while the
 * field is null. invalidateInternalCache sets it back to null so the next call fetches it again.
 * Subclasses can change what is listed by overriding getAbility or the loading method.
 */
package oracle.imaging.ui.model.cache;

import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.NameId;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.exception.ImagingUIException;

/** 
Cache class the list of Imaging Applications/Folders
*/
public class ListApplicationsCache extends ImagingADFCache
{
    /**
     * Null means not loaded yet or invalidated; the create-document subclass in this package fills
     * this same field.
     */
    List<NameId> applicationList;
    
    protected Object getInternalCache() throws ImagingUIException
    {
    	LogPoint lp = logger.logEnteringMethod("getInternalCache");
    	try{
	        if (applicationList == null)
	        {
	        	LogPoint lpc = logger.logEnteringDependency("getApplicationService", ApplicationService.class);
	            try 
	            {
	                ApplicationService appServ = getApplicationService();
	                applicationList = appServ.listApplications(getAbility());
	            } // try 
	            catch (Exception e) 
	            {
	                // The field is assigned only on success, so after a failure it stays null and
	                // the next call tries again; the dependency exit is not logged on this path.
	                throw new ImagingUIException(e.getMessage(), e);
	            } // catch
	            logger.logExitingDependency(lpc);
	        } // if
	        
	        return applicationList;
    	} // try
    	finally{ logger.exiting(lp);}
    }

    protected void invalidateInternalCache()
    {
        applicationList = null;
    }
    
    /**
     * The ability passed to listApplications; overriding it changes which applications are
     * returned.
     */
    protected Application.Ability getAbility()
    {
        return Application.Ability.VIEW;
    }
}
