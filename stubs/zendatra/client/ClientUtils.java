/*
 * Stand-in of the host server core: the client utilities a command-line client uses to send
 * service requests to the server. A request binder is posted as .hda text to the server's
 * listener at http://IntradocServerHostName:IntradocServerPort/idcplg (settings of the client's
 * properties, else of the system properties, else the local host and 4444), the user as basic
 * authorization; the response binder is read back, or a streamed file copied to the output given.
 */
package zendatra.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;

public class ClientUtils
{
  /** The settings every client starts from; filled by init. */
  protected static Properties s_defaults = new Properties();

  protected Properties m_props;

  /** Takes the connection settings given as system properties as the defaults of every client. */
  public static void init()
  {
    for (String key : new String[] {"IntradocServerHostName", "IntradocServerPort"})
    {
      if (System.getProperty(key) != null)
      {
        s_defaults.setProperty(key, System.getProperty(key));
      }
    }
  }

  public static ClientUtils createUtils(Properties props)
  {
    ClientUtils utils = new ClientUtils();
    utils.m_props = new Properties(s_defaults);
    utils.m_props.putAll(props);
    return utils;
  }

  /** Pings the server. */
  public DataBinder testConnection(ExecutionContext cxt) throws ServiceException
  {
    return doRequest(null, "PING_SERVER", new DataBinder(), cxt, null);
  }

  /**
   * Runs the service as the user (the server's default user when null); a streamed answer goes to
   * out. A response with a negative StatusCode throws its StatusMessage.
   */
  public DataBinder doRequest(String user, String service, DataBinder request, ExecutionContext cxt, OutputStream out)
    throws ServiceException
  {
    request.putLocal("IdcService", service);
    String url = "http://" + m_props.getProperty("IntradocServerHostName", "localhost") + ":"
      + m_props.getProperty("IntradocServerPort", "4444").trim() + "/idcplg";
    try
    {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "text/hda; charset=UTF-8");
      if (user != null)
      {
        conn.setRequestProperty("Authorization", "Basic "
          + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
      }
      try (OutputStream body = conn.getOutputStream())
      {
        ResourceUtils.writeDataBinderToStream(body, request, 0);
      }
      DataBinder response = new DataBinder();
      try (InputStream in = conn.getInputStream())
      {
        String type = conn.getContentType();
        if (type != null && type.startsWith("text/hda"))
        {
          ResourceUtils.receive(response, new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
        else if (out != null)
        {
          in.transferTo(out);
        }
      }
      String status = response.getLocal("StatusCode");
      if (status != null && status.trim().startsWith("-"))
      {
        throw new ServiceException(response.getLocal("StatusMessage"));
      }
      return response;
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csUnableToConnectToServer," + url);
    }
  }
}
