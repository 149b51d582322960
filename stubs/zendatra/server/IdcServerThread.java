/*
 * Stand-in of the host server core: the thread that serves one request of a socket connection.
 * The request is header lines (NAME=VALUE or Name: value) up to a blank or $$$$ line, which become
 * the request's environment (names in upper case, - as _), then CONTENT_LENGTH bytes of the
 * request binder as .hda text. A request its caller proxied (IDCRESPONSERULE among the headers)
 * goes through the allowProxiedRequest filters first. The service runs as a listener's request
 * does; the answer is a status line, Content-Type and Content-Length, a blank line, then the
 * response binder as .hda text. The connection is closed after the answer.
 */
package zendatra.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import zendatra.common.NumberUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.host.HostListener;
import zendatra.provider.SocketIncomingConnection;
import zendatra.resource.ResourceUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

public class IdcServerThread extends Thread
{
  protected SocketIncomingConnection m_connection;

  public void init(SocketIncomingConnection connection)
  {
    m_connection = connection;
    setDaemon(true);
  }

  public void run()
  {
    try
    {
      InputStream in = m_connection.getInputStream();
      OutputStream out = m_connection.getOutputStream();
      Properties env = new Properties();
      env.putAll(SharedObjects.getEnvironment());
      boolean proxied = false;
      for (String line = readLine(in); line != null && !line.isEmpty() && !line.equals("$$$$"); line = readLine(in))
      {
        int sep = line.indexOf('=');
        int colon = line.indexOf(':');
        if (sep < 0 || (colon >= 0 && colon < sep))
        {
          sep = colon;
        }
        if (sep > 0)
        {
          String name = line.substring(0, sep).trim().toUpperCase().replace('-', '_');
          env.put(name, line.substring(sep + 1).trim());
          proxied |= name.equals("IDCRESPONSERULE");
        }
      }
      int length = NumberUtils.parseInteger(env.getProperty("CONTENT_LENGTH"), 0);
      byte[] body = new byte[Math.max(length, 0)];
      int read = 0;
      while (read < body.length)
      {
        int n = in.read(body, read, body.length - read);
        if (n < 0)
        {
          break;
        }
        read += n;
      }
      DataBinder binder = new DataBinder(env);
      if (read > 0)
      {
        binder.merge(ResourceUtils.parse(new String(body, 0, read, StandardCharsets.UTF_8)));
      }
      synchronized (HostListener.LOCK)
      {
        if (proxied)
        {
          Host.fireFilter("allowProxiedRequest", binder, Host.createContext(binder));
          binder.removeLocal("FilterReturn");
        }
        Host.runService(binder.getLocal("IdcService"), binder);
      }
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      ResourceUtils.writeDataBinderToStream(answer, binder, 0);
      String type = (binder.getContentType() != null) ? binder.getContentType() : "text/hda";
      out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "; charset=UTF-8\r\nContent-Length: " + answer.size()
        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      out.write(answer.toByteArray());
      out.flush();
    }
    catch (Exception e)
    {
      SystemUtils.traceDumpException("socketrequests", "Error serving the request", e);
    }
    finally
    {
      m_connection.close();
    }
  }

  /** A line of a request's or an answer's headers, without its end; null at the end of the stream. */
  public static String readLine(InputStream in) throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int ch = in.read();
    if (ch < 0)
    {
      return null;
    }
    for (; ch >= 0 && ch != '\n'; ch = in.read())
    {
      if (ch != '\r')
      {
        line.write(ch);
      }
    }
    return line.toString(StandardCharsets.UTF_8);
  }
}
