/*
 * Puts the UI's errors, warnings and notes into the current faces context as messages, which the
 * page shows.
 */
package oracle.imaging.ui.common;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

/**
 * Static helpers; every one routes through add with a FacesMessage severity.
 */
public class ErrorUtils
{
    public static void addErrorToFacesContext(Throwable e)
    {
        // Falls back to toString when the exception has no message, so the user still sees its
        // class name.
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        add(FacesMessage.SEVERITY_ERROR, message, null);
    }

    public static void addErrorToFacesContext(String summary)
    {
        add(FacesMessage.SEVERITY_ERROR, summary, null);
    }

    public static void addErrorToFacesContext(String summary, String detail)
    {
        add(FacesMessage.SEVERITY_ERROR, summary, detail);
    }

    public static void addWarningToFacesContext(String summary, String detail)
    {
        add(FacesMessage.SEVERITY_WARN, summary, detail);
    }

    public static void addMessageToFacesContext(String summary)
    {
        add(FacesMessage.SEVERITY_INFO, summary, null);
    }

    /**
     * Puts one message on the current faces context.
     */
    private static void add(FacesMessage.Severity severity, String summary, String detail)
    {
        FacesContext context = FacesContext.getCurrentInstance();
        // Outside a faces request there is no context, and the message is dropped without an
        // error.
        if (context != null)
        {
            // A null client id makes it a global message, not one tied to a component.
            context.addMessage(null, new FacesMessage(severity, summary, detail));
        }
    }
}
