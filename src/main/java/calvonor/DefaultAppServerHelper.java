/*
 * The app server helper the content server filter uses unless its AppServerHelperClass names
 * another: the user of a request is logged out through the servlet API, its session ended.
 */
package calvonor;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DefaultAppServerHelper implements AppServerHelper
{
  public boolean logout(CalvoNorRequest request)
  {
    if (!(request.m_request instanceof HttpServletRequest))
    {
      return false;
    }
    HttpServletRequest http = (HttpServletRequest) request.m_request;
    try
    {
      http.logout();
    }
    catch (ServletException e)
    {
      return false;
    }
    HttpSession session = http.getSession(false);
    if (session != null)
    {
      session.invalidate();
    }
    return true;
  }
}
