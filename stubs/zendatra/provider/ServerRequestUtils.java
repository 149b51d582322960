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
}
