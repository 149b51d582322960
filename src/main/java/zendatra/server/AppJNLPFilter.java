/*
 * Runs in a filter chain and always returns CONTINUE, so it never stops the request. It acts only
 * when the cached filterParameter is the string preProcessRequest. It then stores the cached
 * CalvoNorRequestContext under reqCxt, the key AppJNLP.writeJNLPResponse reads later in the same
 * request.
 */
package zendatra.server;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.idcwls.CalvoNorRequestContext;
import zendatra.idcwls.CalvoNorRequestContextWrapper;
import zendatra.idcwls.ServletActiveLocalData;
import zendatra.shared.FilterImplementor;

/**
 * Filter that caches the servlet request context of GET_JNLP requests so
 * that the JNLP service handler can read it.
 */
public class AppJNLPFilter implements FilterImplementor
{

  @Override
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    Object paramObj = cxt.getCachedObject("filterParameter");
    if ((paramObj == null) || (!(paramObj instanceof String)))
    {
      return CONTINUE;
    }
    String param = (String) paramObj;
    // Every other filter event leaves the execution context untouched.
    if (!param.equals("preProcessRequest"))
    {
      return CONTINUE;
    }

    CalvoNorRequestContext servletRequestContext = (CalvoNorRequestContext) cxt
        .getCachedObject("CalvoNorRequestContext");
    if (servletRequestContext == null)
    {
      return CONTINUE;
    }

    ServletActiveLocalData data = servletRequestContext.getActiveData();

    // The instanceof test matters because AppJNLP casts reqCxt to CalvoNorRequestContextWrapper,
    // so other context types are not cached.
    if ((data.m_query != null) && (data.m_query.startsWith("IdcService=GET_JNLP"))
        && (servletRequestContext != null)
        && (servletRequestContext instanceof CalvoNorRequestContextWrapper))
    {
      // put request context in execution context
      cxt.setCachedObject("reqCxt", servletRequestContext);
    }

    return CONTINUE;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 139100 $";
  }

}
