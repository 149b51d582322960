/*
 * Lets one filter either fill in the header set for a proxied request or prepare a binder to
 * answer a CGI-style request, depending on the "filterParameter" string cached in the execution
 * context. doFilter dispatches on that string, and only its allow path can return 1.
 * allowProxiedRequest edits the binder when the environment's IDCRESPONSERULE is "cgi".
 * proxiedRequestHeaders writes the response rule and CGI path root into the Properties cached as
 * "requestHeaders".
 */
package idc.provider;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

import java.util.Properties;

public class KeepaliveConnectionFilter implements FilterImplementor
{

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    // With no context there is no parameter to read, so the allow check runs directly; it returns
    // true on every path, so this branch always yields 1.
    if(cxt == null)
    {
      if(allowProxiedRequest(binder, null))
      {
        return 1;
      }
      return 0;
    }
    Object param = cxt.getCachedObject("filterParameter");
    // A missing or non-string parameter makes the filter do nothing and return 0.
    if((param == null) || !(param instanceof String))
    {
      return 0;
    }

    if(param.equals("proxiedRequestHeaders"))
    {
      // Header preparation works only by side effects, so this branch falls through to return 0.
      proxiedRequestHeaders(binder, cxt);
    }
    else if(param.equals("allowProxiedRequest"))
    {
      if(allowProxiedRequest(binder, cxt))
      {
        return 1;
      }
    }
    return 0;
  }

  public boolean allowProxiedRequest(DataBinder binder, ExecutionContext cxt)
    throws DataException
  {
    String responseRule = binder.getEnvironmentValue("IDCRESPONSERULE");
    // Only the exact value "cgi" changes the binder; an absent or other rule leaves it untouched,
    // and true is returned either way.
    if((responseRule != null) && responseRule.equals("cgi"))
    {
      //Make sure that Server handling multi-part request data from CGI.
      binder.m_isJava = false;
      binder.putLocal("IsJava", "0");

      //Code the content type of the response from the CGI request.
      binder.setContentType("text/html");

      //If there is query string data, simulate a GET method coming to the
      //original server.
      if(binder.getLocal("QUERY_STRING") != null)
      {
        // For example, a request carrying QUERY_STRING "a=1" under the cgi rule is treated as a
        // GET from here on.
        binder.setEnvironmentValue("REQUEST_METHOD", "GET");
      }
    }
    return true;
  }

  public void proxiedRequestHeaders(DataBinder binder, ExecutionContext cxt)
    throws DataException
  {

    if(cxt == null)
    {
      return;
    }
    Object requestHeaders = cxt.getCachedObject("requestHeaders");
    if((requestHeaders == null) || !(requestHeaders instanceof Properties))
    {
      return;
    }
    Properties headers = (Properties)requestHeaders;

    // Hint to the proxied request the way to pack the results.
    // Java expects hda - if not Java then CGI expects cgi here.
    boolean isJava = StringUtils.convertToBool(binder.getLocal("IsJava"),
                                               binder.m_isJava);
    // For example, a local IsJava of "0" gives isJava false and rule "cgi"; with no IsJava local
    // the binder's m_isJava flag decides.
    String responseRule = (isJava) ? "hda" : "cgi";

    headers.put("IDCRESPONSERULE", responseRule);

    // The CGI path root is forwarded only when the incoming environment has one, so no empty entry
    // is put into the headers.
    String proxyCgiPathRoot = binder.getEnvironmentValue("HTTP_CGIPATHROOT");
    if(proxyCgiPathRoot != null)
    {
      headers.put("HTTP_CGIPATHROOT", proxyCgiPathRoot);
    }
    // Clearing the suspended flag adjusts a nonzero remaining length as well; a length of zero is
    // left alone.
    if(binder.m_isSuspended)
    {
      binder.m_isSuspended = false;
      if(binder.m_remainingLength > 0L)
      {
        binder.m_remainingLength = binder.m_remainingLength + 3L;
      }
    }
    return;
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 71867 $";
  }
}
