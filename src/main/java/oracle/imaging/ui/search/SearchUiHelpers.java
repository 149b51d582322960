/*
 * Queues a UI component for partial-page re-rendering in the current ADF Faces request, and does
 * nothing when no such request is active.
 */
package oracle.imaging.ui.search;

import javax.faces.component.UIComponent;

import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.imaging.common.ExceptionHandler;

/**
 * A collection of utility methods commonly used when working with ADF UI UIComponents.
 */
public class SearchUiHelpers {

    /**
     * Adds the specified {@code UIComponent} to the current AdfFacesContext's shuttle of UIComponents that
     * are candidates for partial rendering on the next ADF page request.
     * <p>
     * If there is no currently active AdfFacesContext on the current thread, the method does nothing.
     * @param targetComponent The component to be partially rendered
     */
    public static void callPartialTarget(UIComponent targetComponent) {
        // NoClassDefFoundError is an Error rather than an Exception, so it needs its own catch; it
        // is silently ignored, while any other exception is logged and swallowed.
        try {
            AdfFacesContext context = AdfFacesContext.getCurrentInstance();
            if (context != null)
                context.addPartialTarget(targetComponent);
        } catch (NoClassDefFoundError nld) {
            // ignore
        } catch (Exception e) {
            ExceptionHandler.logAndIgnoreException(e);
        }
    }

}
