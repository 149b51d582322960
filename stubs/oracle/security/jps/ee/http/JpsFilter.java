/*
 * Stand-in of the platform security's servlet filter: each request of the web application runs
 * with the application's security context, its application ID (init parameter application.name,
 * else the application's context path without its slash).
 */
package oracle.security.jps.ee.http;

import java.io.IOException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import oracle.security.jps.runtime.AppSecurityContext;

public class JpsFilter implements Filter
{
  protected String m_applicationID;

  public void init(FilterConfig config)
  {
    String name = config.getInitParameter("application.name");
    m_applicationID = (name != null) ? name : config.getServletContext().getContextPath().replaceFirst("^/", "");
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    String previous = AppSecurityContext.getApplicationID();
    AppSecurityContext.setApplicationID(m_applicationID);
    try
    {
      chain.doFilter(request, response);
    }
    finally
    {
      AppSecurityContext.setApplicationID(previous);
    }
  }

  public void destroy()
  {
  }
}
