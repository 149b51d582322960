/*
 * Stand-in of the host server core: the base of a REST resource implementation. It fills a binder
 * from the request's parameters and runs services on it in the server, as the user of the request
 * (dUser, else the administrator).
 */
package zendatra.rest.v1_1;

import java.net.URI;
import java.util.Map;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.host.Host;
import zendatra.rest.exceptions.RestInvalidParameterException;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;

public class RestImplementationBase
{
  public DataBinder m_binder;

  /** The request's user, whether it comes from a client application, and its URL (set by the web tier). */
  protected String m_user;
  protected Boolean m_isRestClient;
  protected String m_url;

  public void setUser(String user)
  {
    m_user = user;
  }

  public void setIsRestClient(Boolean isRestClient)
  {
    m_isRestClient = isRestClient;
  }

  public void setURL(String url)
  {
    m_url = url;
  }

  /** The headers every response carries: none. */
  public Map<String, String> getCommonResponseHeaders()
  {
    return new java.util.HashMap<String, String>();
  }

  public void initServiceBinder()
  {
    m_binder = new DataBinder(SharedObjects.getEnvironment());
  }

  public void initServiceBinder(Map<String, String> params)
  {
    initServiceBinder();
    for (Map.Entry<String, String> e : params.entrySet())
    {
      if (e.getValue() != null)
      {
        m_binder.putLocal(e.getKey(), e.getValue());
      }
    }
  }

  /** Copies the supported parameters; one that is not of its type (1 boolean, 3 integer) is refused. */
  public void initServiceBinder(Map<String, String> params, Map<String, Integer> supported)
    throws RestInvalidParameterException
  {
    initServiceBinder();
    for (Map.Entry<String, Integer> e : supported.entrySet())
    {
      String value = params.get(e.getKey());
      if (value == null)
      {
        continue;
      }
      boolean valid = (e.getValue() == 3) ? value.matches("-?\\d+")
        : (e.getValue() == 1) ? value.matches("(?i)true|false|1|0") : true;
      if (!valid)
      {
        throw new RestInvalidParameterException(e.getKey(), value);
      }
      m_binder.putLocal(e.getKey(), (e.getValue() == 1) ? (value.matches("(?i)true|1") ? "1" : "0") : value);
    }
  }

  /** Runs the service on the binder; a failure is thrown as the service reported it. */
  public void executeService(String name) throws ServiceException
  {
    if (Host.getWorkspace() == null)
    {
      // the web tier's copy: the server runs as the host's listener, the service runs there as the
      // request's user
      m_binder.putLocal("IdcService", name);
      try
      {
        zendatra.idcwls.IdcIntegrateWrapper.execute(m_binder, m_user);
      }
      catch (java.io.IOException e)
      {
        throw new ServiceException(e, "!csServiceDataException," + name);
      }
      int code = zendatra.common.NumberUtils.parseInteger(m_binder.getLocal("StatusCode"), 0);
      if (code < 0)
      {
        throw new ServiceException(code, m_binder.getLocal("StatusMessage"));
      }
      return;
    }
    try
    {
      ServiceManager.executeService(Host.getWorkspace(), name, m_binder, Host.getUser(m_binder));
    }
    catch (DataException e)
    {
      throw new ServiceException(e, "!csServiceDataException," + name);
    }
  }

  /**
   * Runs the service with the request's values (none for null), answered as the generic implementation
   * answers (LocalData, ResultSets), or as the error the service reported.
   */
  protected javax.ws.rs.core.Response answerService(Map<String, String> params, String service)
  {
    if (params == null)
    {
      initServiceBinder();
    }
    else
    {
      initServiceBinder(params);
    }
    try
    {
      executeService(service);
    }
    catch (ServiceException e)
    {
      return zendatra.rest.RestResponseUtils.constructErrorAfterInternalServiceCall(this, e, service + " Failed");
    }
    return javax.ws.rs.core.Response.ok(WCCGenericRestImplementation.toJson(m_binder), javax.ws.rs.core.MediaType.APPLICATION_JSON).build();
  }

  public boolean isAnonymous()
  {
    return "anonymous".equals(m_binder.getLocal("dUser"));
  }

  /** The URI of the path on this server (HttpServerAddress, else localhost). */
  public URI constructLocationURI(String path)
  {
    String server = SharedObjects.getEnvironmentValue("HttpServerAddress");
    return URI.create("http://" + (server == null ? "localhost" : server) + path);
  }
}
