/*
 * Lazily loads the name/ids of the inputs the user may view from the input service, keeps them,
 * and returns the same list until invalidated. Getting the service and listing the inputs are
 * logged as two separate dependency spans. invalidateInternalCache resets the list to null so the
 * next getInternalCache call fetches it again.
 */
package oracle.imaging.ui.model.cache;

import java.util.List;

import oracle.imaging.Input;
import oracle.imaging.InputService;
import oracle.imaging.NameId;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.exception.ImagingUIException;

/** 
Cache class the list of Imaging Inputs
*/
public class ListInputsCache extends ImagingADFCache
{
    List<NameId> inputsList;
    
    protected Object getInternalCache() throws ImagingUIException
    {
    	LogPoint lp = logger.logEnteringMethod("getInternalCache");
    	try {
	        if (inputsList == null)
	        {
	            try 
	            {
	            	// The first span covers only obtaining the service; a second span is opened
	            	// below for the listInputs call itself.
	            	LogPoint lpc = logger.logEnteringDependency("getInputService", this.getClass());
	                InputService inptServ = getInputService();
	                logger.logExitingDependency(lpc);

	                lpc = logger.logEnteringDependency("listInputs", InputService.class);
	                inputsList = inptServ.listInputs(getAbility());
	                logger.logExitingDependency(lpc);
	            } // try 
	            catch (Exception e) 
	            {
	                // inputsList is assigned only after listInputs returns, so a failure leaves it
	                // null and the next call retries both steps.
	                throw new ImagingUIException(e.getMessage(), e);
	            } // catch
	        } // if
	        
	        return inputsList;
    	} // try
    	finally{logger.exiting(lp);}
    }

    protected void invalidateInternalCache()
    {
        inputsList = null;
    }
    
    /**
     * The ability passed to listInputs; overriding it changes which inputs are listed.
     */
    protected Input.Ability getAbility()
    {
        return Input.Ability.VIEW;
    }
}
