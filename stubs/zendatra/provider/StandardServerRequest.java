/*
 * Stand-in of the host server core: a request to another server over a socket connection. The
 * request binder goes as .hda text after its headers (REQUEST_METHOD, CONTENT_TYPE, CONTENT_LENGTH
 * and what the proxiedRequestHeaders filters add, which see the headers as the context's cached
 * "requestHeaders"); the answer is header lines up to a blank one, then the response binder as
 * .hda text, read to the end of its content. A request made in Java asks for the .hda answer
 * (IsJava=1 unless the binder says otherwise).
 */
package zendatra.provider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.resource.ResourceUtils;
import zendatra.server.IdcServerThread;
import zendatra.shared.PluginFilters;

public class StandardServerRequest implements ServerRequest
{
  protected OutgoingConnection m_connection;

  public void setOutgoingConnection(OutgoingConnection con)
  {
    m_connection = con;
  }

  public void doRequest(DataBinder inBinder, DataBinder outBinder, ExecutionContext ctxt)
    throws DataException, ServiceException
  {
    if (!(m_connection instanceof SocketOutgoingConnection))
    {
      throw new ServiceException(-25, "!csConnectionNotAvailable");
    }
    SocketOutgoingConnection con = (SocketOutgoingConnection) m_connection;
    if (inBinder.getLocal("IsJava") == null)
    {
      inBinder.putLocal("IsJava", "1");
    }
    try
    {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      ResourceUtils.writeDataBinderToStream(body, inBinder, 0);
      Properties headers = new Properties();
      headers.put("REQUEST_METHOD", "POST");
      headers.put("CONTENT_TYPE", "text/hda");
      headers.put("CONTENT_LENGTH", String.valueOf(body.size()));
      ExecutionContext cxt = (ctxt != null) ? ctxt : new ExecutionContextAdaptor();
      Object prior = cxt.getCachedObject("requestHeaders");
      cxt.setCachedObject("requestHeaders", headers);
      try
      {
        PluginFilters.filter("proxiedRequestHeaders", zendatra.host.Host.getWorkspace(), inBinder, cxt);
      }
      finally
      {
        cxt.setCachedObject("requestHeaders", prior);
      }
      OutputStream out = con.startRequest(headers);
      out.write(body.toByteArray());
      out.flush();

      InputStream in = con.getInputStream();
      for (String line = IdcServerThread.readLine(in); line != null && !line.isEmpty(); line = IdcServerThread.readLine(in))
      {
        // the answer's status and headers
      }
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n = in.read(buf); n >= 0; n = in.read(buf))
      {
        answer.write(buf, 0, n);
      }
      ResourceUtils.receive(outBinder, new BufferedReader(new StringReader(answer.toString(StandardCharsets.UTF_8))));
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csProviderRequestError", null, inBinder.getLocal("IdcService")));
    }
  }

  /** The request is over: the connection ends it. */
  public void closeRequest(ExecutionContext ctxt)
  {
    if (m_connection instanceof SocketOutgoingConnection)
    {
      ((SocketOutgoingConnection) m_connection).closeServerConnection();
    }
  }
}
