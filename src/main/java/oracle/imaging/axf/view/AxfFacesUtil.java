/*
 * Helpers of the framework's view beans for the faces request of the thread: EL values of the
 * page's beans, faces messages, and the framework's services as the pages' data controls give them.
 */
package oracle.imaging.axf.view;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.service.AxfSolutionMediator;

public class AxfFacesUtil
{
  /** The value of an EL expression (#{...}) in the faces request of the thread. */
  public static Object getELValue(String expression)
  {
    ELContext context = FacesContext.getCurrentInstance().getELContext();
    return ExpressionFactory.newInstance().createValueExpression(context, expression, Object.class).getValue(context);
  }

  public static void addFacesErrorMessage(AxfException e)
  {
    FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null));
  }

  /** Sends the browser to the framework's message page, unless the response is already on its way elsewhere. */
  public void navigateToFinalMessage()
  {
    javax.faces.context.ExternalContext external = FacesContext.getCurrentInstance().getExternalContext();
    try
    {
      if (!((javax.servlet.http.HttpServletResponse) external.getResponse()).isCommitted())
      {
        external.redirect(external.getRequestContextPath() + "/faces/Message/Message.jspx");
      }
    }
    catch (java.io.IOException e)
    {
      oracle.imaging.common.ExceptionHandler.logAndIgnoreException(e);
    }
  }

  public static AxfSessionManager getSessionManagerFromDC()
  {
    return AxfServiceLocator.getAxfSessionManager();
  }

  public static AxfSolutionMediator getSolutionMediatorFromDC()
  {
    return AxfServiceLocator.getSolutionMediator();
  }
}
