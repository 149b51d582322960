/*
 * Reuses the parent's cached field and invalidation, but fills the list with the applications in
 * which the user may create documents. The list comes from the document service rather than the
 * application service. Like the parent, it loads once and keeps the list until
 * invalidateInternalCache clears it.
 */
package oracle.imaging.ui.model.cache;

import oracle.imaging.Document;
import oracle.imaging.DocumentService;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.exception.ImagingUIException;

/** 
Cache class the list of Imaging Applications/Folders that can have documents created in them
*/
public class ListCreateDocumentApplicationsCache extends ListApplicationsCache
{
    protected Object getInternalCache() throws ImagingUIException
    {
    	LogPoint lp = logger.logEnteringMethod("getInternalCache");
    	try{
	        if (applicationList == null)
	        {
	        	LogPoint lpc = logger.logEnteringDependency("getDocumentService", DocumentService.class);
	            try 
	            {
	                DocumentService docServ = getDocumentService();
	                // The ability is fixed to CREATEDOCUMENT here, so the inherited getAbility is
	                // not used by this class.
	                applicationList = docServ.listTargetApplications(Document.Ability.CREATEDOCUMENT);
	            } // try 
	            catch (Exception e) 
	            {
	                // The field stays null on failure, so the next call asks the document service
	                // again.
	                throw new ImagingUIException(e.getMessage(), e);
	            } // catch
	            catch (Throwable t)
	            {
	                // Throwables that are not Exceptions are also wrapped, but only their message
	                // is carried, not the throwable itself.
	                throw new ImagingUIException(t.getMessage());
	            }
	            
	            logger.logExitingDependency(lpc);
	        } // if
	        
	        return applicationList;
    	} // try
    	finally{ logger.exiting(lp);}
    }
    
}
