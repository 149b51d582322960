/*
 * Wraps a NavigationCallback so JSF actions always get a non-null outcome: getAction, action and
 * processCallback all run the wrapped callback. A null result, an exception, or an action queued
 * into a region each becomes "", so no navigation outcome is returned.
 */
package oracle.imaging.ui.model.navigation;

import javax.faces.event.ActionEvent;

import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;

public class SafeNavigationCallback extends ImagingADFBean {

    NavigationCallback internal;
    
    public SafeNavigationCallback(NavigationCallback internal) {
        super();
        this.internal = internal;
    }

    // all entry points delegate to processCallback
    
    public String getAction() {
        return processCallback(null);
    }
    
    public String action() {
        return processCallback(null);
    }
    
    public String processCallback(ActionEvent actionEvent) {
        String action = "";
        LogPoint lp = logger.logEnteringMethod("processCallback");
        // Exceptions are logged and swallowed; the finally block records the method exit on every
        // path.
        try {
            action = internal.processCallback(actionEvent);
            if (action == null) {
                action = "";
            } else if (this.queueActionEventInRegion(action, actionEvent)) {
                // the action was queued in the region, so no outcome is returned
                action = "";
            }
        }
        catch (Exception e){
            logger.logException(lp, e);
            action = "";
        } finally {
            logger.exiting(lp);
        }
        
        return action;
    }
}
