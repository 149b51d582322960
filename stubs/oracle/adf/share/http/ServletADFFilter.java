/* Stand-in of the application framework's servlet filter: each request of a web application runs in the framework's
 * context of its HTTP session (one per session, so its session scope lasts as long), made current for the request's
 * thread with a new request scope, the request's user and locale, and the UI framework's request context. */
package oracle.adf.share.http;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.adf.share.ADFContext;
import oracle.adf.share.security.SecurityContext;

public class ServletADFFilter implements Filter
{
  private static final String CONTEXT_KEY = ADFContext.class.getName();

  public void init(FilterConfig filterConfig)
  {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
  {
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    HttpSession session = httpRequest.getSession();
    ADFContext context;
    synchronized (session)
    {
      context = (ADFContext) session.getAttribute(CONTEXT_KEY);
      if (context == null)
      {
        context = new ADFContext();
        session.setAttribute(CONTEXT_KEY, context);
      }
    }
    context.getRequestScope().clear();
    context.setSecurityContext(new SecurityContext(httpRequest.getRemoteUser()));
    context.setLocale(httpRequest.getLocale());
    ADFContext previous = context.setAsCurrent();
    // the UI framework's request context of the request (its agent, its accessibility mode)
    org.apache.myfaces.trinidad.context.RequestContext requestContext = new org.apache.myfaces.trinidadinternal.context
      .RequestContextImpl(new org.apache.myfaces.trinidadinternal.context.RequestContextBean());
    requestContext.attach();
    try
    {
      chain.doFilter(request, response);
    }
    finally
    {
      requestContext.release();
      ADFContext.resetADFContext(previous);
    }
  }

  public void destroy()
  {
  }
}
