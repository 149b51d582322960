/*
 * Stand-in of the host server core: the content server's side of the web tier of an application
 * server, which the web tier's IdcFilter loads through an IdcClassLoader, one copy a server. The
 * content server runs as its own process here, the host's listener on loopback
 * (zendatra.host.HostListener), and each copy hands the web tier's requests to its server's
 * listener over HTTP: initializeServer takes the port from the server's settings
 * (IntradocServerPort, else ZendatraServerPort, else 5555 for a refinery and 4444 for others),
 * which are its environment (SharedObjectsEnv);
 * processFilterEvent passes a request under the server's web root (WEBROOT/idcplg...) on to the
 * listener, a WebDAV request as it came to the listener's WebDAV path, and writes its answer (a
 * WebDAV answer with its status and headers); execute runs
 * a service request of the web tier's REST services, web services and message beans there (a map
 * of values, result sets under __IDC_RESULT_SETS as rows of strings headed by the field names,
 * files under __IDC_STREAMS), as the user of REMOTE_USER (anonymous when none is given).
 */
package zendatra.idcwls;

import calvonor.CalvoNorData;
import calvonor.CalvoNorRequest;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;

public class IdcIntegrateWrapper
{
  /** The server's listener (http://LOOPBACK:PORT/idcplg) and web root (/cs/), once it started. */
  static String s_listener;
  static String s_webRoot;

  public void initializeServer(CalvoNorData data)
  {
    Map cfg = data.m_cfgProperties;
    String port = (String) cfg.get("IntradocServerPort");
    if (port == null)
    {
      port = (String) cfg.get("ZendatraServerPort");
    }
    if (port == null)
    {
      port = "idcibr".equals(data.m_productName) ? "5555" : "4444";
    }
    s_listener = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port.trim() + "/idcplg";
    String root = (String) cfg.get("HttpRelativeWebRoot");
    Map defaults = (Map) data.getAttribute("DefaultInstallParameters");
    if (root == null && defaults != null)
    {
      root = (String) defaults.get("HttpRelativeWebRoot");
    }
    data.m_relativeWebRoot = s_webRoot = (root == null) ? "/cs/" : root.toLowerCase();
    // the server's environment: its settings
    Map<String, String> env = new HashMap<>(cfg);
    env.put("HttpRelativeWebRoot", s_webRoot);
    data.setAttribute("SharedObjectsEnv", env);
    data.log("Content server " + data.m_productName + " at " + s_webRoot + " is served by " + s_listener, null);
  }

  public void stopServer(CalvoNorData data)
  {
    s_listener = null;
  }

  /** Passes a request to the server's CGI path, or a WebDAV request, on to the listener and writes its answer. */
  public void processFilterEvent(CalvoNorRequest request) throws IOException
  {
    HttpServletRequest http = (HttpServletRequest) request.m_request;
    Object uri = request.getLocalParameter("uri");
    String path = ((uri != null) ? uri.toString() : http.getRequestURI()).toLowerCase();
    boolean webdav = "1".equals(http.getAttribute("iswebdav"));
    if (s_listener == null || request.getResponseSent() || !(webdav || path.startsWith(s_webRoot + "idcplg")))
    {
      return;
    }
    String user = http.getRemoteUser();
    if (user == null && request.getLocalParameter("auth-user") != null)
    {
      user = request.getLocalParameter("auth-user").toString();
    }
    if (webdav)
    {
      webdav(request, http, user, uri.toString());
      return;
    }
    String query = http.getQueryString();
    byte[] body = http.getInputStream().readAllBytes();
    String type = http.getContentType();
    if (type != null && type.startsWith("application/x-www-form-urlencoded"))
    {
      query = (query == null ? "" : query + "&") + new String(body, StandardCharsets.UTF_8);
      body = new byte[0];
    }
    HttpURLConnection c = open(s_listener + (query == null ? "" : "?" + query), user);
    try (OutputStream out = c.getOutputStream())
    {
      out.write(body);
    }
    HttpServletResponse response = (HttpServletResponse) request.m_response;
    response.setStatus(c.getResponseCode());
    for (String header : new String[] {"Content-Type", "Content-Disposition"})
    {
      if (c.getHeaderField(header) != null)
      {
        response.setHeader(header, c.getHeaderField(header));
      }
    }
    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream())
    {
      if (in != null)
      {
        in.transferTo(response.getOutputStream());
      }
    }
    request.setResponseSent(true);
  }

  /**
   * Sends a WebDAV request on to the listener at its WebDAV path (the request's URI in the server's
   * web root), as the user, with its method, headers and body, and writes the answer the server's
   * WebDAV serializer made: its status, headers (DAV, Allow, Lock-Token, ...) and body.
   */
  static void webdav(CalvoNorRequest request, HttpServletRequest http, String user, String uri) throws IOException
  {
    java.net.http.HttpRequest.Builder forward = java.net.http.HttpRequest.newBuilder(java.net.URI.create(
      s_listener.substring(0, s_listener.lastIndexOf("/idcplg")) + uri + (http.getQueryString() == null ? "" : "?" + http.getQueryString())))
      .method(http.getMethod(), java.net.http.HttpRequest.BodyPublishers.ofByteArray(http.getInputStream().readAllBytes()))
      .header("Authorization", authorization(user));
    for (Enumeration<String> names = http.getHeaderNames(); names.hasMoreElements();)
    {
      String header = names.nextElement();
      // the connection's own headers are the client's to set
      if (!header.matches("(?i)authorization|content-length|connection|expect|host|upgrade"))
      {
        forward.header(header, http.getHeader(header));
      }
    }
    java.net.http.HttpResponse<byte[]> answer;
    try
    {
      answer = java.net.http.HttpClient.newBuilder().version(java.net.http.HttpClient.Version.HTTP_1_1).build()
        .send(forward.build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
    }
    catch (InterruptedException e)
    {
      throw new IOException(e);
    }
    HttpServletResponse response = (HttpServletResponse) request.m_response;
    response.setStatus(answer.statusCode());
    answer.headers().map().forEach((header, values) -> {
      if (!header.matches("(?i)content-length|transfer-encoding|connection|date"))
      {
        values.forEach(value -> response.addHeader(header, value));
      }
    });
    response.getOutputStream().write(answer.body());
    request.setResponseSent(true);
  }

  /** A POST to the listener as the user (anonymous when none is given). */
  static HttpURLConnection open(String url, String user) throws IOException
  {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setDoOutput(true);
    c.setRequestMethod("POST");
    c.setRequestProperty("Authorization", authorization(user));
    return c;
  }

  /** The basic sign-in of the user (anonymous when none is given), whose password the listener doesn't ask. */
  static String authorization(String user)
  {
    String name = (user == null || user.isEmpty()) ? "anonymous" : user;
    return "Basic " + Base64.getEncoder().encodeToString((name + ":").getBytes(StandardCharsets.UTF_8));
  }

  static byte[] hda(DataBinder binder) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ResourceUtils.writeDataBinderToStream(out, binder, 0);
    return out.toByteArray();
  }

  /**
   * The system workspace of this copy of the server core, once its server listens: a named query
   * runs in the server, as the server itself (GET_DATARESULTSET with the query as its data source
   * and the values of the binder given), and answers its rows. Null before the server starts.
   */
  public static zendatra.data.Workspace serverWorkspace()
  {
    if (s_listener == null)
    {
      return null;
    }
    return (zendatra.data.Workspace) java.lang.reflect.Proxy.newProxyInstance(IdcIntegrateWrapper.class.getClassLoader(),
      new Class[] {zendatra.data.Workspace.class}, (proxy, method, args) -> {
        if (!method.getName().equals("createResultSet") || !(args[1] instanceof DataBinder))
        {
          throw new UnsupportedOperationException(method.getName());
        }
        DataBinder binder = new DataBinder();
        binder.getLocalData().putAll(((DataBinder) args[1]).getLocalData());
        binder.putLocal("IdcService", "GET_DATARESULTSET");
        binder.putLocal("dataSource", (String) args[0]);
        try
        {
          execute(binder, "sysadmin");
        }
        catch (IOException e)
        {
          throw new zendatra.data.DataException(e, "!csDbQueryError," + args[0]);
        }
        if ("-1".equals(binder.getLocal("StatusCode")))
        {
          throw new zendatra.data.DataException("!csDbQueryError," + args[0] + "," + binder.getLocal("StatusMessage"));
        }
        return binder.getResultSet((String) args[0]);
      });
  }

  /**
   * Runs the binder's service on the listener as the user, its files (F:path) sent with it; the
   * response's values and result sets go into the binder.
   */
  public static DataBinder execute(DataBinder binder, String user) throws IOException
  {
    for (String key : binder.getLocalData().stringPropertyNames())
    {
      if (key.endsWith(":path"))
      {
        String field = key.substring(0, key.length() - ":path".length());
        binder.putLocal(field + ":content", Base64.getEncoder().encodeToString(Files.readAllBytes(new File(binder.getLocal(key)).toPath())));
        binder.removeLocal(key);
      }
    }
    HttpURLConnection c = open(s_listener, user);
    try (OutputStream post = c.getOutputStream())
    {
      post.write(hda(binder));
    }
    for (String key : binder.getLocalData().stringPropertyNames())
    {
      if (key.endsWith(":content"))
      {
        binder.removeLocal(key);
      }
    }
    try (InputStream answer = c.getInputStream())
    {
      String disposition = c.getHeaderField("Content-Disposition");
      if (disposition != null)
      {
        // a file answered: kept as a temporary file, named as the server names a download
        File file = File.createTempFile("download", "-" + disposition.replaceAll(".*filename=\"?([^\"]*)\"?.*", "$1"));
        Files.write(file.toPath(), answer.readAllBytes());
        binder.putLocal("DownloadFilePath", file.getPath());
        return binder;
      }
      DataBinder response = ResourceUtils.parse(new String(answer.readAllBytes(), StandardCharsets.UTF_8));
      binder.getLocalData().putAll(response.getLocalData());
      binder.getResultSets().putAll(response.getResultSets());
    }
    return binder;
  }

  /**
   * Runs a service request on the listener: the request's values and result sets (params), or the
   * request as .hda text (in) when params names no service. The response's values and result sets
   * go into results; a file answered is kept as a temporary file (FilePath, FileName); the answer
   * as it came is copied to out when one is given.
   */
  public static void execute(Map env, Map params, InputStream in, OutputStream out, Map results)
    throws IOException
  {
    if (s_listener == null)
    {
      throw new IOException("The content server is not started.");
    }
    byte[] body;
    if (params != null && params.get("IdcService") != null)
    {
      DataBinder binder = new DataBinder();
      for (Object key : params.keySet())
      {
        Object value = params.get(key);
        if (value instanceof String)
        {
          binder.putLocal((String) key, (String) value);
        }
      }
      Map<String, String[][]> rsets = (Map<String, String[][]>) params.get("__IDC_RESULT_SETS");
      for (Map.Entry<String, String[][]> e : (rsets == null) ? new HashMap<String, String[][]>().entrySet() : rsets.entrySet())
      {
        DataResultSet rset = new DataResultSet(e.getValue()[0]);
        for (int i = 1; i < e.getValue().length; i++)
        {
          rset.addRow(new java.util.Vector<>(java.util.Arrays.asList(e.getValue()[i])));
        }
        binder.addResultSet(e.getKey(), rset);
      }
      Map<String, Object[]> streams = (Map<String, Object[]>) params.get("__IDC_STREAMS");
      for (Map.Entry<String, Object[]> e : (streams == null) ? new HashMap<String, Object[]>().entrySet() : streams.entrySet())
      {
        String field = (String) e.getValue()[1];
        binder.putLocal(field, e.getKey());
        try (InputStream file = (InputStream) e.getValue()[0])
        {
          binder.putLocal(field + ":content", Base64.getEncoder().encodeToString(file.readAllBytes()));
        }
      }
      body = hda(binder);
    }
    else
    {
      body = in.readAllBytes();
    }
    HttpURLConnection c = open(s_listener, (env == null) ? null : (String) env.get("REMOTE_USER"));
    try (OutputStream post = c.getOutputStream())
    {
      post.write(body);
    }
    byte[] answer;
    try (InputStream answerIn = c.getInputStream())
    {
      answer = answerIn.readAllBytes();
    }
    String disposition = c.getHeaderField("Content-Disposition");
    if (disposition != null)
    {
      String name = disposition.replaceAll(".*filename=\"?([^\"]*)\"?.*", "$1");
      File file = File.createTempFile("download", "-" + name);
      Files.write(file.toPath(), answer);
      results.put("FilePath", file.getPath());
      results.put("FileName", name);
      results.put("StatusCode", "0");
    }
    else
    {
      DataBinder response = ResourceUtils.parse(new String(answer, StandardCharsets.UTF_8));
      for (String key : response.getLocalData().stringPropertyNames())
      {
        results.put(key, response.getLocal(key));
      }
      Map<String, String[][]> rsets = new HashMap<>();
      for (Object name : response.getResultSets().keySet())
      {
        ResultSet rset = response.getResultSet((String) name);
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        String[] fields = new String[rset.getNumFields()];
        for (int i = 0; i < fields.length; i++)
        {
          fields[i] = rset.getFieldName(i);
        }
        rows.add(fields);
        for (boolean more = rset.first(); more; more = rset.next())
        {
          String[] row = new String[fields.length];
          for (int i = 0; i < fields.length; i++)
          {
            row[i] = rset.getStringValue(i);
          }
          rows.add(row);
        }
        rsets.put((String) name, rows.toArray(new String[0][]));
      }
      if (!rsets.isEmpty())
      {
        results.put("__IDC_RESULT_SETS", rsets);
      }
    }
    if (out != null)
    {
      out.write(answer);
      out.close();
    }
  }
}
