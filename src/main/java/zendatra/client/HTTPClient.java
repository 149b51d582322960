/*
 * Wraps java.net.HttpURLConnection to send GET, PUT and POST requests and to stream bodies to and
 * from local files or caller streams. Every request starts in createConnection. It builds an
 * HTTPClientState holding the URL and an unconnected connection with headers, timeouts and caching
 * already set. The request methods then choose the HTTP method, connect, move the body through
 * m_buffer and call processHeader to copy the response metadata into the state. The state is
 * returned so callers can check the status, read the response or error stream, and finally release
 * it with closeConnection.
 */
package zendatra.client;

import zendatra.common.IdcStringBuilder;
import zendatra.common.Report;
import zendatra.common.SystemUtils;
import zendatra.io.IdcByteHandlerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Class implements HTTP requests using the standard HttpURLConnection
 */

public class HTTPClient
{
  /**
   * Scratch buffer of 1 MB handed to the stream copy; each transfer method replaces it with a
   * fresh array before copying, so its contents carry no meaning between calls.
   */
  public byte[] m_buffer = new byte[1024 * 1024]; //HTTP chunks

  /**
   * When null, createConnection opens the connection with the JVM's default proxy handling;
   * otherwise every connection goes through this proxy.
   */
  protected Proxy m_proxy;

  /**
   * Connect timeout in milliseconds, applied by createConnection to each new connection; the
   * constructors without timeout arguments set it to 10000.
   */
  public int m_connectTimeout;
  /**
   * Read timeout in milliseconds; the constructors without timeout arguments set 0, which
   * HttpURLConnection treats as waiting without limit.
   */
  public int m_readTimeout;

  /**
  * Default constructor
  *
  */
  public HTTPClient()
  {
    m_connectTimeout = 10000;
    m_readTimeout = 0;
  }

  /**
   * Values are stored as given; a negative timeout is rejected with IllegalArgumentException only
   * when createConnection applies it to a connection.
   */
  public HTTPClient(int connectTimeout, int readTimeout)
  {
    m_connectTimeout = connectTimeout;
    m_readTimeout = readTimeout;
  }
  
  /**
  * Constructor for setting up a proxy server
  *
  * @param proxy a pre-configured proxy server
  */
  public HTTPClient(Proxy proxy)
  {
    m_proxy = proxy;
    m_connectTimeout = 10000;
    m_readTimeout = 0;
  }

  public HTTPClient(Proxy proxy, int connectTimeout, int readTimeout)
  {
    m_proxy = proxy;
    m_connectTimeout = connectTimeout;
    m_readTimeout = readTimeout;
  }

  /**
   * Opens the connection through createConnection, sets the method and connects, then calls
   * processHeader, which reads the response headers and so completes the exchange before
   * returning; no request body is written here.
   */
  public HTTPClientState createRequest(String URLString, Map<String, String> headers, String method)
    throws IOException
  {
    HTTPClientState state = createConnection(URLString, headers);
    HttpURLConnection conn = state.m_connection;

    // allow sending and receiving data
    conn.setDoOutput(true);
    conn.setDoInput(true);
    // The method must be set before connect, because HttpURLConnection refuses to change the
    // method once connected.
    conn.setRequestMethod(method);

    IdcStringBuilder msg = new IdcStringBuilder();
    if (SystemUtils.m_verbose)
    {
      msg.append(" Request method = " + conn.getRequestMethod());
      msg.append("\n Do input = " + conn.getDoInput());
      msg.append("\n Do output = " + conn.getDoOutput());
      Report.trace("httpclient", msg.toString(), null);
    }
    conn.connect();

    processHeader(state);
    return state;
  }

  /** Method parses request url, opens the connection and sets headers */
  public HTTPClientState createConnection(String URLString, Map<String, String> headers)
    throws IOException
  {
    // The connection is only configured here and never connected, so callers can still set the
    // method and output flag; a malformed URL raises MalformedURLException, an IOException
    // subtype.
    HTTPClientState state = new HTTPClientState();
    URL url = state.m_URL = new URL(URLString);

    URLConnection connection = m_proxy == null ? url.openConnection() :
                               url.openConnection(m_proxy);

    // A non-HTTP scheme such as file: yields a URLConnection that is not an HttpURLConnection and
    // is rejected; https passes because its connection class extends HttpURLConnection.
    if (!(connection instanceof HttpURLConnection))
    {
      throw new IOException("not an HTTP connection: " + URLString);
    }
    HttpURLConnection conn = state.m_connection = (HttpURLConnection)connection;

    // Trace text is gathered across the header loop and the settings below and emitted once at the
    // end, only in verbose mode.
    IdcStringBuilder msg = new IdcStringBuilder();
    if (SystemUtils.m_verbose)
    {
      msg.append("\nUrl = " + conn.getURL());
    }
    
    //add all headers to url request
    if(headers != null)
      for (String key : headers.keySet())
      {
        // addRequestProperty appends rather than replaces, so a key already present on the
        // connection gets a second value; a null headers map adds nothing.
        String value = headers.get(key);
        conn.addRequestProperty(key, value);
        if (SystemUtils.m_verbose)
        {
          msg.append("Request header");
          // Authorization values are masked in the trace so credentials do not reach the log; the
          // key match ignores case.
          if (key.equalsIgnoreCase("Authorization"))
          {
            msg.append("\n" + key + " = *********");
          } else
          {
            msg.append("\n" + key + " = " + value);
          }
        }
      }

    conn.setAllowUserInteraction(false);
    conn.setConnectTimeout(m_connectTimeout);
    conn.setReadTimeout(m_readTimeout);
    conn.setUseCaches(true);
    if (SystemUtils.m_verbose)
    {
      msg.append("\nUser interaction = " + conn.getAllowUserInteraction());
      msg.append("\nConnection timeout = " + conn.getConnectTimeout());
      msg.append("\nRead timeout = " + conn.getReadTimeout());
      msg.append("\nUse caches = " + conn.getUseCaches());
      Report.trace("httpclient", msg.toString(), null);
    }


    return state;
  }

  /**
  * Connects to URL and downloads the response into the given stream
  *
  * @param URLString request url
  * @param headers request headers information
  * @param oStream output stream to store download
  * @return state with response headers
  * @throws IOException
  */
  public HTTPClientState requestGETFileWithHeaders(String URLString, Map<String, String> headers,
                                                   OutputStream oStream)
    throws IOException
  {
    // createRequest has already run processHeader, so m_contentLength holds the server's
    // Content-Length, or -1 when the response gives none, before it is passed to the copy.
    HTTPClientState state = createRequest(URLString, headers, "GET");
    HttpURLConnection conn = state.m_connection;

    // getInputStream throws for error statuses, so a 4xx or 5xx reply surfaces here as an
    // IOException before anything is written to oStream.
    InputStream inStream = conn.getInputStream();

    m_buffer = new byte[1024 * 1024]; //HTTP chunks

    long start = System.currentTimeMillis();
    try
    {
      IdcByteHandlerUtils.copyStreamWithListenerAndBuffer(inStream, oStream, state
        .m_contentLength, null, state, m_buffer);
    } finally
    {
      // The response stream is closed even if the copy fails; oStream belongs to the caller and is
      // left open.
      inStream.close();
      if (SystemUtils.m_verbose)
      {
        long duration = System.currentTimeMillis() - start;
        // Throughput is bytes per second divided by 1000: for example, 2,000,000 bytes in 500 ms
        // gives 2000000 / 0.5 / 1000 = 4000 KBps.
        Report.trace("httpclient",
                 "Copied " + state.m_contentLength + " in " + duration + "ms.  "
                 + state.m_contentLength / (duration / 1000.0) / 1000.0 + " KBps", null);
      }
    }
    return state;
  }
  
  /**
   * Delegates to the path overload, which opens the file and passes its stream on for the upload.
   */
  public HTTPClientState requestPUTFileWithHeaders(String URLString, Map<String, String> headers,
          String sourcePath, boolean throwException)
    throws IOException
  {
    return requestFileWithHeaders(URLString, headers, sourcePath, throwException, "PUT");
  }
  
  public HTTPClientState requestPOSTFileWithHeaders(String URLString, Map<String, String> headers,
          String sourcePath, boolean throwException)
   throws IOException
  {
   return requestFileWithHeaders(URLString, headers, sourcePath, throwException, "POST");
  }
  
  /**
  * Connects to URL and sends the content of a local file to it
  *
  * @param URLString request url
  * @param headers request headers information
  * @param sourcePath path of the file to send
  * @param throwException whether to throw on a non-2xx response
  * @param method request method
  * @return state with response headers
  * @throws IOException
  */
  public HTTPClientState requestFileWithHeaders(String URLString, Map<String, String> headers,
                                                   String sourcePath, boolean throwException, String method)
    throws IOException
  {
    // A missing or unreadable file raises FileNotFoundException here, before any connection is
    // opened; the stream opened here is closed when the request ends, on every path.
    File fileToUpload = new File(sourcePath);
    InputStream iStream = new FileInputStream(fileToUpload);
    try
    {
      return requestFileWithHeaders(URLString, headers, iStream, throwException, method);
    } finally
    {
      iStream.close();
    }
  }

  /**
   * Connects to URL and puts data to it
   * 
   * @param URLString request url
   * @param headers 
   * @param inputStream Stream to send to specified url via PUT method
   * @param throwException
   * @return
   * @throws IOException 
   */
  public HTTPClientState requestPUTFileWithHeaders(String URLString, Map<String, String> headers,
                                                   InputStream inputStream, boolean throwException)
    throws IOException
  {
    return requestFileWithHeaders(URLString, headers, inputStream, throwException, "PUT");
  }
  
  /**
   * Connects to URL and posts data to it
   * 
   * @param URLString request url
   * @param headers 
   * @param inputStream Stream to send to specified url via POST method
   * @param throwException
   * @return
   * @throws IOException 
   */
  public HTTPClientState requestPOSTFileWithHeaders(String URLString, Map<String, String> headers,
                                                   InputStream inputStream, boolean throwException)
    throws IOException
  {
    return requestFileWithHeaders(URLString, headers, inputStream, throwException, "POST");
  }
  
  /**
  * Connects to URL and sends data to it
  *
  * @param URLString request url
  * @param headers 
  * @param inputStream stream with the data to send
  * @return
  * @throws IOException
  */
  public HTTPClientState requestFileWithHeaders(String URLString, Map<String, String> headers,
                                                   InputStream inputStream, boolean throwException, String method)
    throws IOException
  {
    HTTPClientState state = createConnection(URLString, headers);
    HttpURLConnection conn = state.m_connection;
    // Method and output flag must be set before connect, since HttpURLConnection rejects both once
    // connected.
    conn.setRequestMethod(method);
    conn.setDoOutput(true);

    conn.connect();

    // The body is written to this stream, and the response is not read until processHeader runs
    // after the copy.
    OutputStream oStream = conn.getOutputStream();

    m_buffer = new byte[1024 * 1024]; //HTTP chunks

    long start = System.currentTimeMillis();
    try
    {
      IdcByteHandlerUtils.copyStreamWithListenerAndBuffer(inputStream, oStream, state
        .m_contentLength, null, state, m_buffer);
    } finally
    {
      // The caller's input stream is closed here in every case, so callers cannot reuse it after
      // this method returns.
      inputStream.close();
      if (SystemUtils.m_verbose)
      {
        long duration = System.currentTimeMillis() - start;
        Report.trace("httpclient",
                 "stored " + state.m_contentLength + " in " + duration + "ms.  "
                 + state.m_contentLength / (duration / 1000.0) / 1000.0 + " KBps", null);
      }
    }
    // Reading the header fields ends the body upload and waits for the server's reply, which is
    // why this runs only after the copy; it overwrites the state's content fields with the
    // response values.
    processHeader(state);
    // With throwException false, a non-2xx reply is returned normally, and the caller must inspect
    // m_statusCode or call isValidResponse.
    if (throwException)
    {
      checkResponseThrowException(state);
    }
    return state;
  }
  
  /**
   * Writes the whole byte array as the body in one call and flushes it, then processHeader
   * collects the reply; unlike the stream uploads, no status check is offered here.
   */
  public HTTPClientState requestPOSTWithHeaders(String URLString, Map<String, String> headers, byte[] postMessageBytes)
    throws IOException
  {
    HTTPClientState state = createConnection(URLString, headers);
    HttpURLConnection conn = state.m_connection;
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.connect();

    OutputStream oStream = conn.getOutputStream();
    oStream.write(postMessageBytes);
    oStream.flush();

    processHeader(state);

    return state;
  }

  public boolean isValidResponse(HTTPClientState state)
    throws IOException
  {
    int response = getResponseCode(state);
    // Only 200 to 299 count as success: 204 passes, while 199 and 301 fail.
    if (response < 200 || response > 299)
    {
      return false;
    }
    return true;
  }

  public int getResponseCode(HTTPClientState state)
    throws IOException
  {
    HttpURLConnection conn = state.m_connection;
    // getResponseCode sends the request if it has not been sent yet and blocks until the status
    // line arrives; it returns -1 when the reply is not valid HTTP.
    int response = conn.getResponseCode();
    return response;
  }

  /**
   * Checks response code and throws IOException if response code is not within
   * the success interval (2xx)
   *
   * @param state
   */
  public void checkResponseThrowException(HTTPClientState state)
    throws IOException
  {
    HttpURLConnection conn = state.m_connection;
    int response = conn.getResponseCode();
    if (response < 200 || response > 299)
    {
      // For a 404 with message "Not Found", the thrown IOException reads "404 Not Found".
      createAndThrowException(response, conn.getResponseMessage());
    }
  }

  /**
   * Creates IdcStringBuilder argument, fills it with supplied parameters and
   * throws an IOException
   *
   * @param response
   * @param responseMessage
   * @throws IOException
   */
  public void createAndThrowException(int response, String responseMessage)
    throws IOException
  {
    IdcStringBuilder builder = new IdcStringBuilder(Integer.toString(response));
    builder.append(' ');
    builder.append(responseMessage);
    throw new IOException(builder.toString());
  }

  public void processHeader(HTTPClientState state)
  {
    HttpURLConnection conn = state.m_connection;
    // Every getter here depends on the response headers, so this call sends the request if needed
    // and waits for the reply; m_contentLength becomes -1 without a Content-Length header, and
    // m_date and m_lastModified become 0 when those headers are absent.
    state.headers = conn.getHeaderFields();
    state.m_contentEncoding = conn.getContentEncoding();
    state.m_contentType = conn.getContentType();
    state.m_contentLength = conn.getContentLength();
    state.m_date = conn.getDate();
    state.m_lastModified = conn.getLastModified();
    try
    {
      // A failure here is only traced, which leaves m_statusCode and m_statusMessage at their
      // earlier values (0 and null on a fresh state).
      state.m_statusCode = conn.getResponseCode();
      state.m_statusMessage = conn.getResponseMessage();
    }
    catch(Exception e)
    {
      Report.trace("httpclient", "No status message", null);
    }
    
    IdcStringBuilder msg = new IdcStringBuilder();
    if (SystemUtils.m_verbose)
    {
      msg.append("Response header: ");
      msg.append("\n Url = " + conn.getURL());
      msg.append("\n Content encoding = " + state.m_contentEncoding);
      msg.append("\n Content type = " + state.m_contentType);
      msg.append("\n Content length = " + state.m_contentLength);
      msg.append("\n Date = " + state.m_date);
      msg.append("\n Last modified date = " + state.m_lastModified);
      Report.trace("httpclient", msg.toString(), null);
    }
  }

  /**
   * Sets connection timeout in milliseconds.
   *
   * @param timeout The timeout to set.
   */
  public void setConnectionTimeout(int timeout)
  {
    // Like setReadTimeout, this affects only connections created afterwards, because
    // createConnection reads the field when it opens one.
    m_connectTimeout = timeout;
  }

  /**
   * Sets read timeout in milliseconds for connections created afterwards
   *
   * @param timeout
   */
  public void setReadTimeout(int timeout)
  {
    m_readTimeout = timeout;
  }

  /**
   * Closes connection fully, so there is no possibility to reuse connection to try again.
   * HttpUrlConnection object is nulled.
   */
  public void closeConnection(HTTPClientState state)
  {
    // disconnect lets HttpURLConnection drop the underlying socket; after the null assignment, any
    // method here that is given this state throws NullPointerException.
    state.m_connection.disconnect();
    state.m_connection = null;
  }

  public InputStream getResponseInputStream(HTTPClientState state)
    throws IOException
  {
    // Checks the status first by default, so a non-2xx reply throws an IOException of the form
    // "404 Not Found" before any stream is opened.
    return getResponseInputStream(state, true);
  }

  public InputStream getResponseInputStream(HTTPClientState state, boolean throwException)
    throws IOException
  {
    if (throwException)
      checkResponseThrowException(state);
    // MUST start downloading input stream - or error stream
    // below to check errors from server
    return state.m_connection.getInputStream();
  }

  public InputStream getResponseErrorStream(HTTPClientState state)
    throws IOException
  {
    // Returns the error stream only for a non-2xx status and null for a 2xx status;
    // HttpURLConnection may also give null when the server sent no error body.
    if (!isValidResponse(state))
      return state.m_connection.getErrorStream();
    return null;
  }

  public OutputStream getResponseOutputStream(HTTPClientState state)
    throws IOException
  {
    // Useful only while the request is still being written; once the response has been read,
    // HttpURLConnection refuses to hand out an output stream.
    return state.m_connection.getOutputStream();
  }

  static public Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 134422 $";
  }

}
