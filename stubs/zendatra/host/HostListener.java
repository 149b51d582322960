/*
 * Stand-in of the host server core: the server's network listener on loopback, for the remote
 * clients and the command-line tools. It starts the host (-Dhost.dir) and listens on 127.0.0.1 at
 * -Dhost.port, else the setting IntradocServerPort, else 4444:
 *   /idcplg                     a request binder posted as .hda text (or IdcService=...&key=value
 *                               in the query string); the user comes from basic authorization
 *                               (sysadmin, an admin, when absent); a file field F travels as F (its
 *                               name) and F:content (Base64) and reaches the service as F:path.
 *                               The answer is the response binder as .hda text, or the file a
 *                               service names as DownloadFilePath.
 *   /idcws/GenericSoapPort      the generic SOAP web service (WSDL at ?WSDL): the same requests as
 *                               Generic messages, files as MTOM attachments; /idcws/GenericSoap12Port
 *                               the same in SOAP 1.2.
 *   /cs/ (HttpRelativeWebRoot)  the web layout's files, after the web filters of the request's
 *                               phases; once listening, the server socket is the provider
 *                               SystemServerSocket and extraAfterProvidersStartedInit fires.
 *                               A request its filters find under the WebDAV path (HttpCgiPath +
 *                               /webdav) runs as the server's WebDAV request (webdav).
 *   /dms/                       the monitoring library's sensors and their values (the
 *                               application server's spy).
 * The content services the clients call (ContentServices) are registered by the host's start; a
 * server hosted in the application server starts as Host.startHosted says.
 */
package zendatra.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.BindingType;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.MTOM;
import javax.xml.ws.soap.SOAPBinding;
import oracle.ucm.idcws.generic.GenericSoap12PortType;
import oracle.ucm.idcws.generic.GenericSoapPortType;
import oracle.ucm.idcws.generic.obj.Field;
import oracle.ucm.idcws.generic.obj.Generic;
import oracle.ucm.idcws.generic.obj.Row;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.shared.SharedObjects;

public class HostListener
{
  /** Host state is static: one request at a time. */
  public static final Object LOCK = new Object();

  /** Listens on 127.0.0.1 at the port (0 picks a free one). */
  public static HttpServer listen(int port) throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/idcplg", HostListener::handle);
    server.createContext(zendatra.shared.DocumentPathBuilder.getRelativeWebRoot(), HostListener::handleWeb);
    Endpoint.create(new SoapEndpoint()).publish(server.createContext("/idcws/GenericSoapPort"));
    Endpoint.create(new Soap12Endpoint()).publish(server.createContext("/idcws/GenericSoap12Port"));
    server.createContext("/dms/", HostListener::handleMetrics);
    server.start();
    return server;
  }

  /**
   * The monitoring library's metrics, as the application server's spy shows them: each noun's
   * sensors with their values, one "NOUN SENSOR=VALUE" line each.
   */
  static void handleMetrics(HttpExchange exchange) throws IOException
  {
    StringBuilder page = new StringBuilder();
    java.util.TreeMap<String, oracle.dms.instrument.Noun> nouns = new java.util.TreeMap<>();
    for (Object noun : oracle.dms.instrument.Noun.create("/").getDescendants(false))
    {
      nouns.put(((oracle.dms.instrument.Noun) noun).getName(), (oracle.dms.instrument.Noun) noun);
    }
    for (oracle.dms.instrument.Noun noun : nouns.values())
    {
      for (oracle.dms.instrument.Sensor sensor : noun.getSensors())
      {
        page.append(noun.getName() + " " + sensor.getName() + "=" + ((sensor instanceof oracle.dms.instrument.State)
          ? ((oracle.dms.instrument.State) sensor).getValue() : "") + "\n");
      }
    }
    byte[] bytes = page.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(200, (bytes.length == 0) ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }

  /**
   * A request for a file of the web layout: the web filters of its phases (urlMapPreProcess, preProcessRequest,
   * prepareHandleRequest, afterApproveUrl) see it in its context, then the file is sent; one that
   * is not there is answered at once (immediateResponsePage) with 404.
   */
  static void handleWeb(HttpExchange exchange) throws IOException
  {
    try
    {
      zendatra.idcwls.CalvoNorRequestContext request = new zendatra.idcwls.CalvoNorRequestContext();
      zendatra.idcwls.ServletActiveLocalData data = request.getActiveData();
      data.m_uri = exchange.getRequestURI().getRawPath();
      data.m_query = exchange.getRequestURI().getRawQuery();
      data.m_method = exchange.getRequestMethod();
      data.m_authUser = user(exchange.getRequestHeaders().getFirst("Authorization"));
      for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
      {
        request.m_headers.put(header.getKey().toLowerCase(), String.join(",", header.getValue()));
      }
      request.m_attributes.put("remoteip", exchange.getRemoteAddress().getAddress().getHostAddress());
      zendatra.idcwls.CalvoNorRequestUtils.fixupLowerCaseUri(request, data);
      File file = new File(zendatra.server.DirectoryLocator.getWeblayoutDirectory()
        + data.m_uri.substring(zendatra.shared.DocumentPathBuilder.getRelativeWebRoot().length()));
      synchronized (LOCK)
      {
        zendatra.server.Service cxt = Host.createContext(new DataBinder(SharedObjects.getEnvironment()));
        cxt.setCachedObject("CalvoNorRequestContext", request);
        for (String phase : new String[] {"urlMapPreProcess", "preProcessRequest", "prepareHandleRequest", "afterApproveUrl",
          file.isFile() ? null : "immediateResponsePage"})
        {
          if (phase != null)
          {
            Host.fireFilter(phase, cxt.getBinder(), cxt);
          }
          if ("preProcessRequest".equals(phase) && data.m_additionalHeaders != null
            && data.m_additionalHeaders.stream().anyMatch(h -> "WEBDAVURL".equals(((String[]) h)[0])))
          {
            // a request under the WebDAV path (its filters add WEBDAVURL): the server's WebDAV request
            webdav(exchange, data);
            return;
          }
        }
      }
      exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
      if (file.isFile())
      {
        try (OutputStream out = exchange.getResponseBody())
        {
          Files.copy(file.toPath(), out);
        }
      }
    }
    catch (zendatra.common.ServiceException | zendatra.data.DataException e)
    {
      throw new IOException(e);
    }
    finally
    {
      exchange.close();
    }
  }

  /**
   * Runs a WebDAV request as the server parses one: the request's headers, those its filters added,
   * its method and URL are the environment, its body the binder's stream; the serializer's filters
   * (parseDataForServiceRequest, continueParseDataForServiceRequest) name its service and read the
   * body. The answer is made as the server makes it: the response's filters (preDoResponse,
   * prepareHttpResponseHeader, editHttpResponseHeader) answer an error with its status and set the
   * header's status line and lines; the file the service sends, else its page, goes with them.
   */
  static void webdav(HttpExchange exchange, zendatra.idcwls.ServletActiveLocalData data)
    throws IOException, zendatra.common.ServiceException, zendatra.data.DataException
  {
    java.util.Properties env = new java.util.Properties();
    env.putAll(SharedObjects.getEnvironment());
    for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
    {
      env.put(header.getKey().toUpperCase(), String.join(",", header.getValue()));
      env.put("HTTP_" + header.getKey().toUpperCase().replace('-', '_'), String.join(",", header.getValue()));
    }
    for (Object header : data.m_additionalHeaders)
    {
      String[] pair = (String[]) header;
      env.put(pair[0], (pair[1] != null) ? pair[1] : data.m_uri);
    }
    env.put("REQUEST_METHOD", data.m_method);
    env.put("CONTENT_LENGTH", env.getProperty("CONTENT-LENGTH", "0"));
    DataBinder binder = new DataBinder(env);
    binder.m_inStream = exchange.getRequestBody();
    // the user that signed in (sysadmin the server's administrator); a request of none is refused
    if (exchange.getRequestHeaders().getFirst("Authorization") != null)
    {
      binder.putLocal("dUser", (data.m_authUser != null) ? data.m_authUser : "sysadmin");
    }
    zendatra.server.Service cxt = Host.createContext(binder);
    cxt.setCachedObject("HttpImplementor", cxt.getHttpImplementor());
    try
    {
      Host.fireFilter("parseDataForServiceRequest", binder, cxt);
      Host.fireFilter("continueParseDataForServiceRequest", binder, cxt);
    }
    catch (zendatra.common.ServiceException e)
    {
      exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"idc\"");
      exchange.sendResponseHeaders((e.m_protocolCode > 0) ? e.m_protocolCode : 500, -1);
      return;
    }
    if ("sysadmin".equals(binder.getLocal("dUser")))
    {
      binder.removeLocal("dUser");
    }
    Host.runService(binder.getLocal("IdcService"), binder, null);
    // the response as the server makes it: the preDoResponse filters (they answer an error with its
    // status), then the header the prepareHttpResponseHeader and editHttpResponseHeader filters fill
    boolean failed = Host.m_responseError.get() != null;
    String download = failed ? null : binder.getLocal("DownloadFilePath");
    Object[] params = {failed, Host.m_responseError.get()};
    zendatra.server.Service response = Host.createContext(binder);
    response.setHtmlPageAsBytes(Host.m_responsePage.get());
    response.setCachedObject("preDoResponse:parameters", params);
    response.setCachedObject("HttpImplementor", response.getHttpImplementor());
    response.getHttpImplementor().m_binder = binder;
    zendatra.common.IdcStringBuilder header = new zendatra.common.IdcStringBuilder();
    response.setCachedObject("responseBuffer", header);
    if (binder.m_contentType == null)
    {
      binder.setContentType((download != null) ? binder.getLocal("dFormat") : "text/xml; charset=UTF-8");
    }
    Host.fireFilter("preDoResponse", binder, response);
    Host.fireFilter("prepareHttpResponseHeader", binder, response);
    header.append(response.getHttpImplementor().createHttpResponseHeader().toString());
    Host.fireFilter("editHttpResponseHeader", binder, response);
    String[] lines = header.toString().split("\r\n");
    // an error no filter answered is the server's (500)
    int code = (Boolean) params[0] ? 500 : Integer.parseInt(lines[0].split(" ")[1]);
    for (int i = 1; i < lines.length; i++)
    {
      int colon = lines[i].indexOf(':');
      if (colon > 0)
      {
        exchange.getResponseHeaders().set(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
      }
    }
    byte[] page = (download != null) ? Files.readAllBytes(new File(download).toPath()) : response.getHtmlPageAsBytes();
    if ((page == null || page.length == 0) && failed)
    {
      page = binder.getLocal("StatusMessage").getBytes(StandardCharsets.UTF_8);
    }
    exchange.sendResponseHeaders(code, (page == null || page.length == 0) ? -1 : page.length);
    if (page != null && page.length > 0)
    {
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(page);
      }
    }
  }

  /** The user of a basic authorization header; null for none or the admin sysadmin. */
  static String user(String authorization)
  {
    if (authorization == null || !authorization.startsWith("Basic "))
    {
      return null;
    }
    String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
    String name = pair.contains(":") ? pair.substring(0, pair.indexOf(':')) : pair;
    return (name.isEmpty() || name.equals("sysadmin")) ? null : name;
  }

  /**
   * Runs the binder's service as the user, in the HTTP request's context (null for none); file
   * fields F:content become temporary files F:path.
   */
  static DataBinder run(DataBinder binder, String user, List<File> temps,
    zendatra.idcwls.CalvoNorRequestContext request) throws IOException
  {
    for (String key : binder.getLocalData().stringPropertyNames())
    {
      if (key.endsWith(":content"))
      {
        String field = key.substring(0, key.length() - ":content".length());
        File temp = File.createTempFile("upload", ".tmp");
        temps.add(temp);
        Files.write(temp.toPath(), Base64.getDecoder().decode(binder.getLocal(key)));
        binder.removeLocal(key);
        binder.putLocal(field + ":path", temp.getPath());
        binder.addTempFile(temp.getPath());
      }
    }
    if (user != null)
    {
      binder.putLocal("dUser", user);
    }
    synchronized (LOCK)
    {
      return Host.runService(binder.getLocal("IdcService"), binder, request);
    }
  }

  static void handle(HttpExchange exchange) throws IOException
  {
    List<File> temps = new ArrayList<>();
    try (InputStream in = exchange.getRequestBody())
    {
      java.util.Properties env = new java.util.Properties();
      env.putAll(SharedObjects.getEnvironment());
      DataBinder binder = new DataBinder(env);
      String query = exchange.getRequestURI().getRawQuery();
      // the request's context, its headers also the environment's HTTP_NAME values
      zendatra.idcwls.CalvoNorRequestContextWrapper request = new zendatra.idcwls.CalvoNorRequestContextWrapper(
        servletRequest(exchange), query);
      request.getActiveData().m_uri = exchange.getRequestURI().getRawPath();
      request.getActiveData().m_method = exchange.getRequestMethod();
      for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
      {
        String value = String.join(",", header.getValue());
        request.m_headers.put(header.getKey(), value);
        env.put("HTTP_" + header.getKey().toUpperCase().replace('-', '_'), value);
        // and under its own name in upper case (DEPTH, LOCK-TOKEN; ORIGINALURL, REQUEST_METHOD and
        // CONTENT_LENGTH of a request the web tier passes on)
        env.put(header.getKey().toUpperCase(), value);
      }
      for (String pair : (query == null) ? new String[0] : query.split("&"))
      {
        int eq = pair.indexOf('=');
        if (eq > 0)
        {
          binder.putLocal(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
      }
      String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      if (!body.isEmpty())
      {
        binder.merge(ResourceUtils.parse(body));
      }
      run(binder, user(exchange.getRequestHeaders().getFirst("Authorization")), temps, request);
      for (String header : String.valueOf(request.m_attributes.get("responseHeaders")).split("\r\n"))
      {
        if (header.startsWith("Set-Cookie: "))
        {
          exchange.getResponseHeaders().add("Set-Cookie", header.substring(12));
        }
      }
      String download = binder.getLocal("DownloadFilePath");
      if (download != null && !String.valueOf(binder.getLocal("StatusCode")).startsWith("-"))
      {
        File file = new File(download);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        // named as the service names it (DownloadFileName); the request's own temporary files go after it
        String name = binder.getLocal("DownloadFileName");
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + (name == null ? file.getName() : name) + "\"");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody())
        {
          Files.copy(file.toPath(), out);
        }
        binder.cleanUpTempFiles();
        return;
      }
      binder.removeLocal("DownloadFilePath");
      // a service that answered with its own page (a merged page, WebDAV's XML) sends it, with its HTTP
      // status, as HTML unless the service set its content type
      byte[] page = Host.m_responsePage.get();
      if (page != null && !"-1".equals(binder.getLocal("StatusCode")))
      {
        String status = binder.getLocal("httpStatusReturnCode");
        exchange.getResponseHeaders().set("Content-Type", binder.m_contentType != null ? binder.m_contentType : "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status != null && status.matches("\\d{3}") ? Integer.parseInt(status) : 200,
          page.length == 0 ? -1 : page.length);
        try (OutputStream out = exchange.getResponseBody())
        {
          out.write(page);
        }
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", "text/hda; charset=UTF-8");
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody())
      {
        ResourceUtils.writeDataBinderToStream(out, binder, 0);
      }
    }
    finally
    {
      temps.forEach(File::delete);
      exchange.close();
    }
  }

  /**
   * The request as the web tier's servlet request (calvonor.CalvoNorRequest, once in the build) over
   * a servlet request of the exchange's query and attributes; else the exchange.
   */
  static Object servletRequest(HttpExchange exchange)
  {
    Map<Object, Object> attributes = new java.util.HashMap<>();
    Object request = java.lang.reflect.Proxy.newProxyInstance(HostListener.class.getClassLoader(),
      new Class[] {javax.servlet.http.HttpServletRequest.class}, (proxy, method, args) ->
        method.getName().equals("getAttribute") ? attributes.get(args[0])
        : method.getName().equals("setAttribute") ? attributes.put(args[0], args[1])
        : method.getName().equals("getQueryString") ? exchange.getRequestURI().getRawQuery() : null);
    try
    {
      return Class.forName("calvonor.CalvoNorRequest").getConstructor(javax.servlet.ServletContext.class,
        javax.servlet.ServletRequest.class, javax.servlet.ServletResponse.class).newInstance(null, request, null);
    }
    catch (ReflectiveOperationException e)
    {
      return exchange;
    }
  }

  static String decode(String s) throws UnsupportedEncodingException
  {
    return URLDecoder.decode(s, "UTF-8");
  }

  /** The generic SOAP web service: a Generic request runs as a binder, the response binder comes back as Generic. */
  @WebService(serviceName = "GenericSoapService", portName = "GenericSoapPort", targetNamespace = "urn:GenericSoap",
    endpointInterface = "oracle.ucm.idcws.generic.GenericSoapPortType")
  @MTOM
  public static class SoapEndpoint implements GenericSoapPortType
  {
    @Resource
    WebServiceContext m_context;

    public Generic genericSoapOperation(Generic request)
    {
      List<File> temps = new ArrayList<>();
      try
      {
        DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
        binder.putLocal("IdcService", request.getService().getIdcService());
        for (Field f : request.getService().getDocument().getField())
        {
          binder.putLocal(f.getName(), f.getValue() == null ? "" : f.getValue());
        }
        for (oracle.ucm.idcws.generic.obj.File f : request.getService().getDocument().getFile())
        {
          File temp = File.createTempFile("upload", ".tmp");
          temps.add(temp);
          try (InputStream in = f.getContents().getInputStream(); OutputStream out = new FileOutputStream(temp))
          {
            in.transferTo(out);
          }
          binder.putLocal(f.getName(), f.getHref());
          binder.putLocal(f.getName() + ":path", temp.getPath());
          binder.addTempFile(temp.getPath());
        }
        Map<?, ?> headers = (Map<?, ?>) m_context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
        List<?> auth = (headers == null) ? null : (List<?>) headers.get("Authorization");
        run(binder, (auth == null || auth.isEmpty()) ? null : user((String) auth.get(0)), temps, null);
        return toGeneric(binder);
      }
      catch (IOException e)
      {
        throw new javax.xml.ws.WebServiceException(e);
      }
      finally
      {
        temps.forEach(File::delete);
      }
    }

    static Generic toGeneric(DataBinder binder)
    {
      Generic response = new Generic();
      response.setWebKey("cs");
      oracle.ucm.idcws.generic.obj.Service service = new oracle.ucm.idcws.generic.obj.Service();
      service.setIdcService(binder.getLocal("IdcService"));
      service.setDocument(new oracle.ucm.idcws.generic.obj.Service.Document());
      response.setService(service);
      String download = (String) binder.removeLocal("DownloadFilePath");
      for (String key : binder.getLocalData().stringPropertyNames())
      {
        service.getDocument().getField().add(field(key, binder.getLocal(key)));
      }
      for (Object name : binder.getResultSets().keySet())
      {
        ResultSet rset = binder.getResultSet((String) name);
        oracle.ucm.idcws.generic.obj.ResultSet out = new oracle.ucm.idcws.generic.obj.ResultSet();
        out.setName((String) name);
        for (boolean more = rset.first(); more; more = rset.next())
        {
          Row row = new Row();
          for (int i = 0; i < rset.getNumFields(); i++)
          {
            row.getField().add(field(rset.getFieldName(i), rset.getStringValue(i)));
          }
          out.getRow().add(row);
        }
        service.getDocument().getResultSet().add(out);
      }
      if (download != null && !"-1".equals(binder.getLocal("StatusCode")))
      {
        oracle.ucm.idcws.generic.obj.File file = new oracle.ucm.idcws.generic.obj.File();
        file.setName("primaryFile");
        file.setHref(new File(download).getName());
        file.setContents(new DataHandler(new FileDataSource(download)));
        service.getDocument().getFile().add(file);
      }
      return response;
    }

    static Field field(String name, String value)
    {
      Field field = new Field();
      field.setName(name);
      field.setValue(value == null ? "" : value);
      return field;
    }
  }

  /** The same service in SOAP 1.2. */
  @WebService(serviceName = "GenericSoap12Service", portName = "GenericSoap12Port", targetNamespace = "urn:GenericSoap12",
    endpointInterface = "oracle.ucm.idcws.generic.GenericSoap12PortType")
  @BindingType(SOAPBinding.SOAP12HTTP_MTOM_BINDING)
  public static class Soap12Endpoint extends SoapEndpoint implements GenericSoap12PortType
  {
  }

  public static void main(String[] args) throws Exception
  {
    if (Host.startHosted(HostListener.class, args))
    {
      return;
    }
    Host.start(new File(System.getProperty("host.dir", "host-data")));
    String port = System.getProperty("host.port", SharedObjects.getEnvironment().getProperty("IntradocServerPort", "4444"));
    HttpServer server = listen(Integer.parseInt(port.trim()));
    java.util.Properties socket = new java.util.Properties();
    socket.put("ServerPort", String.valueOf(server.getAddress().getPort()));
    zendatra.provider.Providers.addProvider(new zendatra.provider.Provider("SystemServerSocket", socket));
    zendatra.shared.PluginFilters.filter("extraAfterProvidersStartedInit", Host.getWorkspace(),
      new DataBinder(SharedObjects.getEnvironment()), Host.m_startContext);
    System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/idcplg and /idcws/GenericSoapPort");
    // the running server checks its subjects' monitors each second (a component's background work starts there)
    java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "subject monitors");
      t.setDaemon(true);
      return t;
    }).scheduleWithFixedDelay(zendatra.server.SubjectManager::checkMonitors, 1, 1, java.util.concurrent.TimeUnit.SECONDS);
    // and, from 5 seconds after its start, each minute runs the scheduled jobs that are due
    java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "scheduled jobs");
      t.setDaemon(true);
      return t;
    }).scheduleWithFixedDelay(() -> zendatra.server.jobs.ScheduledJobManager.runDueJobs(Host.getWorkspace()), 5, 60,
      java.util.concurrent.TimeUnit.SECONDS);
  }
}
