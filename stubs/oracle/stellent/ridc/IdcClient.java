/* Stand-in of the remote client library of the content server: sends a request binder to the server and returns its response. */
package oracle.stellent.ridc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.stellent.ridc.protocol.http.IdcHttpClientConfig;

public class IdcClient
{
  protected IdcClientConfig m_config;

  public IdcClient(String url)
  {
    m_config = new IdcHttpClientConfig(url);
  }

  public IdcClientConfig getConfig()
  {
    return m_config;
  }

  public DataBinder createBinder()
  {
    return new DataBinder();
  }

  public oracle.stellent.ridc.model.DataFactory getDataFactory()
  {
    return new oracle.stellent.ridc.model.DataFactory();
  }

  /** The address requests are posted to: idc://HOST:PORT becomes http://HOST:PORT/idcplg. */
  protected URL getRequestUrl() throws IOException
  {
    String url = m_config.getConnectionString();
    return new URL(url.startsWith("idc://") ? "http://" + url.substring(6).replaceAll("/+$", "") + "/idcplg" : url);
  }

  /**
   * Posts the binder as .hda text, each file as its name and its bytes in Base64 (field:content);
   * the user and password go as basic authorization.
   */
  public ServiceResponse sendRequest(IdcContext context, DataBinder binder) throws IdcClientException
  {
    try
    {
      DataBinder request = new DataBinder();
      request.getLocalData().putAll(binder.getLocalData());
      for (String name : binder.getResultSetNames())
      {
        request.addResultSet(name, binder.getResultSet(name));
      }
      for (Map.Entry<String, TransferFile> file : binder.getFiles().entrySet())
      {
        try (InputStream in = file.getValue().getInputStream())
        {
          request.putLocal(file.getKey(), file.getValue().getFileName());
          request.putLocal(file.getKey() + ":content", Base64.getEncoder().encodeToString(in.readAllBytes()));
        }
      }
      HttpURLConnection conn = (HttpURLConnection) getRequestUrl().openConnection();
      conn.setConnectTimeout(m_config.getSocketTimeout());
      conn.setReadTimeout(m_config.getSocketTimeout());
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", ServiceResponse.HDA_TYPE);
      if (context != null && context.getUser() != null)
      {
        String auth = context.getUser() + ":" + (context.getPassword() == null ? "" : context.getPassword());
        conn.setRequestProperty("Authorization", "Basic "
          + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
      }
      try (OutputStream out = conn.getOutputStream())
      {
        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
      }
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
      {
        throw new IdcClientException("HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
      }
      return new ServiceResponse(conn);
    }
    catch (IOException e)
    {
      throw new IdcClientException("Unable to reach " + m_config.getConnectionString() + ": " + e.getMessage(), e);
    }
  }

  /** Sends the request; the request's configuration adds nothing over HTTP here. */
  public ServiceResponse sendRequest(IdcContext context, DataBinder binder, IdcRequestConfig requestConfig)
    throws IdcClientException
  {
    return sendRequest(context, binder);
  }

  /** Ends the context's session: each request is authorized on its own, so none is kept. */
  public void logout(IdcContext context)
  {
  }
}
