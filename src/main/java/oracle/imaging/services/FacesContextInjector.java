/*
 * Gives a servlet request a faces context when it has none, made by the faces implementation's
 * factories (FactoryFinder) for the servlet's context, request and response; where no faces
 * implementation is installed the request stays without one.
 */
package oracle.imaging.services;

import javax.faces.FactoryFinder;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextFactory;
import javax.faces.lifecycle.LifecycleFactory;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FacesContextInjector
{
  public static void ensureCurrentFacesContextSet(ServletContext servletContext, HttpServletRequest request,
    HttpServletResponse response)
  {
    if (FacesContext.getCurrentInstance() != null)
    {
      return;
    }
    try
    {
      LifecycleFactory lifecycles = (LifecycleFactory) FactoryFinder.getFactory(FactoryFinder.LIFECYCLE_FACTORY);
      FacesContextFactory contexts = (FacesContextFactory) FactoryFinder.getFactory(FactoryFinder.FACES_CONTEXT_FACTORY);
      contexts.getFacesContext(servletContext, request, response, lifecycles.getLifecycle(LifecycleFactory.DEFAULT_LIFECYCLE));
    }
    catch (IllegalStateException e)
    {
      // no faces implementation here: the request has no faces context
    }
  }
}
