/*
 * Stand-in of the application framework's authentication servlet (/adfAuthentication): after a
 * login it sends the browser to success_url; with logout=true it ends the HTTP session and sends the
 * browser to end_url. Addresses are within the web application unless absolute.
 */
package oracle.adf.share.security.authentication;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AuthenticationServlet extends HttpServlet
{
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    String url;
    if ("true".equals(request.getParameter("logout")))
    {
      HttpSession session = request.getSession(false);
      if (session != null)
      {
        session.invalidate();
      }
      url = request.getParameter("end_url");
    }
    else
    {
      url = request.getParameter("success_url");
    }
    if (url == null)
    {
      url = "/";
    }
    response.sendRedirect(url.startsWith("/") && !url.startsWith(request.getContextPath() + "/") ? request.getContextPath() + url : url);
  }
}
