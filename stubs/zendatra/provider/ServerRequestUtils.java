/*
 * Stand-in of the host server core: requests to the server a provider names. The request binder
 * is posted as .hda text to http://IntradocServerHostName:IntradocServerPort/idcplg (the host's
 * listener) and the answer, .hda text, is read into the response binder.
 */
package zendatra.provider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;

public class ServerRequestUtils
{
  public static void doAdminProxyRequest(Provider provider, DataBinder request, DataBinder response,
    ExecutionContext cxt) throws ServiceException
  {
    String host = provider.getProviderData().getLocalData().getProperty("IntradocServerHostName", "localhost");
    String port = provider.getProviderData().getLocalData().getProperty("IntradocServerPort", "4444");
    try
    {
      HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + port + "/idcplg").openConnection();
      c.setDoOutput(true);
      c.setRequestMethod("POST");
      try (OutputStream out = c.getOutputStream())
      {
        ResourceUtils.writeDataBinderToStream(out, request, 0);
      }
      try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)))
      {
        ResourceUtils.receive(response, in);
      }
    }
    catch (Exception e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csProviderRequestError", null, provider.getName()));
    }
  }

  /**
   * Sends the binder's request through the provider's outgoing connection with no user of its own
   * and puts the answer into the binder; an answer with StatusCode -1 is an error.
   */
  public static void doAnonymousProxyRequest(Provider provider, DataBinder binder, ExecutionContext cxt)
    throws ServiceException, zendatra.data.DataException
  {
    Object obj = provider.getProvider();
    if (!(obj instanceof OutgoingProvider))
    {
      throw new ServiceException(-25, LocaleUtils.encodeMessage("csProviderNotOutgoing", null, provider.getName()));
    }
    ServerRequest request = ((OutgoingProvider) obj).createRequest();
    DataBinder response = new DataBinder();
    binder.removeLocal("dUser");
    try
    {
      request.doRequest(binder, response, cxt);
    }
    finally
    {
      request.closeRequest(cxt);
    }
    binder.merge(response);
    if ("-1".equals(response.getLocal("StatusCode")))
    {
      throw new ServiceException(-1, String.valueOf(response.getLocal("StatusMessage")));
    }
  }
}
