/* Stand-in of the application server's servlet response, which gives access to the cookies it sets. */
package weblogic.servlet.internal;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public interface ServletResponseImpl extends HttpServletResponse
{
  /** The cookie of that name the response sets, or null. */
  Cookie getCookie(String name);
}
