/* Stand-in of the application framework's per-thread context: the context of the request a thread serves, if the framework set one. */
package oracle.adf.share;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.adf.share.security.SecurityContext;

public class ADFContext
{
  private static final ThreadLocal<ADFContext> CURRENT = new ThreadLocal<ADFContext>();

  private Environment environment;

  /** The session scope, the user and the locale of the request (the application's name: adf.application). */
  private final Map<String, Object> sessionScope = new HashMap<String, Object>();
  /** The request scope of the request the context serves (the framework's filter starts each request with it empty). */
  private final Map<String, Object> requestScope = new HashMap<String, Object>();
  private SecurityContext securityContext = new SecurityContext(null);
  private Locale locale;

  /** What the context runs in: the request it serves. */
  public static class Environment
  {
    private final Object request;

    public Environment(Object request)
    {
      this.request = request;
    }

    public Object getRequest()
    {
      return request;
    }
  }

  public static boolean hasCurrent()
  {
    return CURRENT.get() != null;
  }

  public static ADFContext getCurrent()
  {
    return CURRENT.get();
  }

  public boolean hasEnvironment()
  {
    return environment != null;
  }

  public Environment getEnvironment()
  {
    return environment;
  }

  /** Makes this the thread's current context; returns the one before, or null. */
  public ADFContext setAsCurrent()
  {
    ADFContext previous = CURRENT.get();
    CURRENT.set(this);
    return previous;
  }

  /** Makes the context before current again. */
  public static void resetADFContext(ADFContext previous)
  {
    if (previous == null)
    {
      CURRENT.remove();
    }
    else
    {
      CURRENT.set(previous);
    }
  }

  public Map<String, Object> getSessionScope()
  {
    return sessionScope;
  }

  public Map<String, Object> getRequestScope()
  {
    return requestScope;
  }

  /** The page flow scope of the faces request the thread serves (the framework's faces context's). */
  public Map<String, Object> getPageFlowScope()
  {
    return oracle.adf.view.rich.context.AdfFacesContext.getCurrentInstance().getPageFlowScope();
  }

  public SecurityContext getSecurityContext()
  {
    return securityContext;
  }

  public void setSecurityContext(SecurityContext securityContext)
  {
    this.securityContext = securityContext;
  }

  public String getApplicationName()
  {
    return System.getProperty("adf.application", "wcc");
  }

  public Locale getLocale()
  {
    return locale;
  }

  public void setLocale(Locale locale)
  {
    this.locale = locale;
  }
}
