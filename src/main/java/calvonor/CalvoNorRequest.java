/*
 * Wraps one servlet request and its response so other code can read parameters, headers,
 * attributes and session data, and can set headers, status and error responses. HTTP-only
 * operations check the runtime type; for other requests they do nothing or return null or an empty
 * map. Local parameters live in a map kept as the IdcLocalData request attribute, so every wrapper
 * of the same request shares them. Attribute access consults ServletUtils special values first.
 * Error sending uses the status and message recorded earlier on the same object.
 */
package calvonor;

import calvonor.common.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class contains all of the wrapped information and convenience functions, required
 * to get information from the customer.
 *
 */
public class CalvoNorRequest
{
  public static final String SERVLET_PATH_INCLUDE =
    "javax.servlet.include.servlet_path";

  /**
   * Set only through setManufacturedOutputStream; getServletOutputStream never reads it.
   */
  public OutputStream m_out;
  public InputStream m_in;
  public boolean m_isBinaryPost;

  /**
   * The constructor leaves this null, and both getServletConfig and setCurrentConfigAsOwner return
   * or store null until it is assigned.
   */
  public CalvoNorData m_servletConfig;
  public ServletContext m_servletContext;
  public ServletRequest m_request;
  public ServletResponse m_response;
  /**
   * This is the map stored on the request as IdcLocalData, shared by every wrapper built for the
   * same request.
   */
  public Map m_params;

  public boolean m_sendResponseHeadersDirect;
  public boolean m_responseSent;

  /**
   * Starts at SC_OK and changes only through setHttpResponseStatusCode on HTTP responses.
   * sendStandardHttpErrorResponse reads it.
   */
  public int m_responseStatusCode;
  public String m_responseErrorMsg;

  /**
   * The main constructor for use.
   *
   * @param servletContext The servlet context that applies to this request.
   * @param request The current request to work on.
   * @param response The current response used to send information back.
   */
  public CalvoNorRequest(ServletContext servletContext, 
                           ServletRequest request,
                           ServletResponse response)
  {
    m_servletContext = servletContext;
    m_request = request;

    // Reusing an existing IdcLocalData map lets several wrappers of one request see the same local
    // parameters. A value of any other type is ignored and replaced with a new map.
    Object o = m_request.getAttribute("IdcLocalData");
    if(o != null && o instanceof Map)
    {
      m_params = (Map)o;
    }
    if(m_params == null)
    {
      m_params = new HashMap();
      m_request.setAttribute("IdcLocalData", m_params);
    }

    // Registers this wrapper on the request, replacing any wrapper registered there earlier.
    m_request.setAttribute("CalvoNorRequest", this);
    m_response = response;
    m_responseStatusCode = HttpServletResponse.SC_OK;
  }

  /**
   * This returns the ServletConfig associated with the current request.
   *
   * @return <code>CalvoNorData</code> returns the servlet configuration
   *   data that correlates to the current request being processed.
   */
  public CalvoNorData getServletConfig()
  {
    return m_servletConfig;
  }

  /**
   * Extracts a Map from the current set of parameters.
   *
   * This is a helper method that extracts the map of parameters
   * from a ServletRequest object.
   *
   * @return <code>Map</code> returns a <code>Map</code> of request
   *   parameters.
   */
  public Map<String, String[]> getCopyRequestParameters()
  {
    // Builds a new map on each call and stores the String[] arrays from the container as returned,
    // without cloning them here. Names whose values are null are left out.
    Map<String, String[]> parameters = new HashMap<String, String[]>();

    Enumeration en = m_request.getParameterNames();
    while(en.hasMoreElements())
    {
      Object oKey = en.nextElement();
      String parameterKey = oKey.toString();
      String [] val = m_request.getParameterValues(parameterKey);
      if(val != null)
      {
        parameters.put(parameterKey, val);
      }
    }

    return parameters;
  }

  /**
   * This method returns the first header value associated with the specified
   * name.  This method is only supported when using HTTP.
   * 
   * @param key This is the name to use when looking up header values.
   * @return the String representation of the header associated with key,
   * or null if the request does not support headers or key does not exist.
   */
  public String getRequestHeader(String key)
  {
    String header = null;
    if (m_request instanceof HttpServletRequest)
    {
      header = ((HttpServletRequest)m_request).getHeader(key);
    }
    return header;
  }

  /**
   * Extracts a Map from the current set of headers.
   *
   * This is a helper method that extracts the map of headers
   * from a ServletRequest object.
   *
   * @return <code>Map</code> returns a <code>Map</code> of request
   *   headers.
   */
  public Map<String, String> getCopyRequestHeaders()
  {
    // Non-HTTP requests yield an empty map. Because getHeader is used, only the first value of a
    // repeated header is kept; for example, of two Accept lines only the first is kept.
    Map<String, String> headers = new HashMap<String, String>();
    if (m_request instanceof HttpServletRequest)
    {
      HttpServletRequest httpRequest = (HttpServletRequest)m_request;
      Enumeration en = httpRequest.getHeaderNames();
      while(en.hasMoreElements())
      {
        Object oKey = en.nextElement();
        String headerKey = oKey.toString();
        String val = httpRequest.getHeader(headerKey);
        if(val != null)
        {
          headers.put(headerKey, val);
        }
      }
    }
    return headers;
  }
  
  /**
   * Always returns null. Use getCopyRequestHeaders instead.
   */
  public Map getRequestHeadersCopy()
  {
    return null;
  }

  /**
   * This returns the attribute associated with this object.
   *
   * @param key A <code>String</code> representation of the name of the
   *   attribute to return.
   * @return <code>Object</code> returns an <code>Object</code> whose key
   *   value was found matched against <code>key</code>.
   */
  public Object getRequestAttribute(String key)
  {
    // Special values from ServletUtils take precedence, and the request attribute is read only
    // when that lookup returns null.
    Object val = ServletUtils.getSpecialRequestValue(this, key);
    if(val == null)
    {
      val = m_request.getAttribute(key);
    }

    return val;
  }

  /**
   * This sets the named attribute to the given value.
   *
   * @param key A <code>String</code> value representing the name of
   *   the attribute to be set.
   * @param obj An <code>Object</code> value representing the object
   *   to be stored in the request's attribute map.
   */
  public void setRequestAttribute(String key, Object obj)
  {
    // When ServletUtils reports the key as handled, the request attribute is left unchanged.
    if(ServletUtils.checkSetSpecialValue(this, key, obj))
    {
      return;
    }
    m_request.setAttribute(key, obj);
  }

  /**
   * This sets or creates a value in the http session or does
   * nothing if the request is not an instance of HttpServletRequest.
   * 
   * @param key A String value representing the name of the session
   * attribute to be set.
   * @param value An Object value representing the object to be stored
   */
  public void setRequestSessionAttribute(String key, Object value)
  {
    if (m_request instanceof HttpServletRequest)
    {
      // getSession() without arguments creates a session when none exists, so setting an attribute
      // can start a new session.
      HttpSession session = ((HttpServletRequest)m_request).getSession();
      session.setAttribute(key,  value);
    }
  }
  /**
   * This returns a http session attribute associated with this object
   * or null if there is no such attribute or the request does not 
   * support http sessions.
   *
   * @param key A <code>String</code> representation of the name of the
   *   attribute to return.
   * @return <code>Object</code> returns an <code>Object</code> whose key
   *   value was found matched against <code>key</code>.
   */
  public Object getRequestSessionAttribute(String key)
  {
    Object retVal = null;
    if (m_request instanceof HttpServletRequest)
    {
      // This also creates a session when none exists, even though the method only reads.
      HttpSession session = ((HttpServletRequest)m_request).getSession();
      retVal = session.getAttribute(key);
    }
    return retVal;
  }
  
  /**
   * Extracts a Map from the current set of session attributes.  If the request
   * is not an HttpServletRequest, then it returns an empty map.  Attributes
   * with null values are skipped.
   *
   * @return <code>Map</code> returns a <code>Map</code> of session
   *   attributes.
   */ 
  public Map<String, Object> getCopyRequestSessionAttributes()
  {
    Map<String, Object> sessionAttributes = new HashMap<String, Object>();

    if (m_request instanceof HttpServletRequest)
    {
      // As in the other session methods, a missing session is created, so the result can be an
      // empty map from a brand-new session.
      HttpSession session = ((HttpServletRequest)m_request).getSession();

      Enumeration en = session.getAttributeNames();
      while(en.hasMoreElements())
      {
        Object oKey = en.nextElement();
        String attributeKey = oKey.toString();
        Object val = session.getAttribute(attributeKey);
        if(val != null)
        {
          sessionAttributes.put(attributeKey, val);
        }
      }
    }
    
    return sessionAttributes;
  }

  /**
   * This returns an object stored with the given <code>key</code>
   * from the objects stored internal to the request.
   *
   * @param key A <code>String</code> representation of the name of the
   *   object that is being looked up.
   * @return An object that is stored at <code>key</code> lookup location.
   */
  public Object getLocalParameter(String key)
  {
    // Reads the shared IdcLocalData map, so values set through another wrapper of the same request
    // are visible here.
    return m_params.get(key);
  }

  /**
   * This sets a value in the local request object.
   *
   * @param key A <code>String</code> value representing the name of
   *   the attribute to be set.
   * @param val An <code>Object</code> value representing the object
   *   to be stored in the local parameters.
   */
  public void setLocalParameter(String key, Object val)
  {
    m_params.put(key, val);
  }

  /**
   * Gets an internally stored <code>Map</code> from the current servlet request.
   *
   * @return A <code>Map</code> object form internal storage in the current
   *   servlet's request.
   */
  public Map getLocalParameters()
  {
    // Returns the live shared map, not a copy, so changes to it affect every wrapper of this
    // request.
    return m_params;
  }

  /**
   * Set the reponse headers by name and value.
   *
   * @param key A <code>String</code> value representing a key/value pair's key.
   * @param val A <code>String</code> value representing a key/value pair's value.
   */
  public void setResponseHeader(String key, String val)
  {
    // Non-HTTP responses ignore the call entirely.
    if(m_response instanceof HttpServletResponse)
    {
      HttpServletResponse httpResponse = (HttpServletResponse)m_response;

      // Add header information to the response handling.
      if(key.equalsIgnoreCase("content-length"))
      {
        // Set this specially in the HTTP servlet
        long dataLen = NumberUtils.parseLong(val, 0);
        // content-length is matched regardless of case and sent through setContentLength, which
        // takes an int. Lengths up to Integer.MAX_VALUE fit that call. A larger one, such as
        // 3000000000, would overflow the cast, so it is added as a header string instead.
        if(dataLen <= Integer.MAX_VALUE)
        {
          httpResponse.setContentLength((int)dataLen);
        } else
        {
          // Add as a header
          httpResponse.addHeader("Content-Length", Long.toString(dataLen));
        }
      } else
      {
        // Carriage returns, line feeds and the lowercase forms %0d and %0a each become a space,
        // which keeps the value on one header line; for example, "a\r\nb" becomes "a  b".
        if(val != null)
        {
          val = val.replaceAll("(\\r|\\n|%0d|%0a)", " ");
        }
        httpResponse.setHeader(key, val);
      }
    }
  }

  /**
   * Add the response header them by name and value.
   *
   * @param key A <code>String</code> value representing a key/value pair's key.
   * @param val A <code>String</code> value representing a key/value pair's value.
   */
  public void addResponseHeader(String key, String val)
  {
    if(m_response instanceof HttpServletResponse)
    {
      HttpServletResponse httpResponse = (HttpServletResponse)m_response;
      // A null value skips the replacement and is passed to addHeader unchanged.
      if(val != null)
      {
        val = val.replaceAll("(\\r|\\n|%0d|%0a)", " ");
      }
      httpResponse.addHeader(key, val);
    }
  }

  /**
   * Set the default status on a normal http response.
   *
   * @param code An <code>int</code> response value representing an HTTP
   *   response id.  The default is HttpServletResponse.SC_OK.
   */
  public void setHttpResponseStatusCode(int code)
  {
    // For non-HTTP responses the call is ignored, so m_responseStatusCode keeps its previous
    // value.
    if(m_response instanceof HttpServletResponse)
    {
      HttpServletResponse httpResponse = (HttpServletResponse)m_response;
      m_responseStatusCode = code;
      httpResponse.setStatus(code);
    }
  }

  /**
   * This sets a message that will be returned as a part of
   * the http response.
   *
   * @param errMsg This is a public <code>String</code> value representing the
   *   message to respond with.
   */
  public void setHttpResponseErrorMessage(String errMsg)
  {
    m_responseErrorMsg = errMsg;
  }

  /**
   * This gets the current HTTP error message being used.
   *
   * @return a <code>String</code> value representing the error string that will be
   *   returned to the browser.
   */
  public String getHttpResponseErrorMessage()
  {
    return m_responseErrorMsg;
  }

  /**
   * This sends a normal HTTP error response to the browser.
   *
   * This method uses m_responseStatusCode and m_responseErrorMsg to
   * determine the values to return to the browser.
   */
  public void sendStandardHttpErrorResponse()
    throws IOException
  {
    // Non-HTTP responses get nothing, and m_responseSent stays unchanged.
    if(m_response instanceof HttpServletResponse)
    {
      HttpServletResponse httpResponse = (HttpServletResponse)m_response;
      int code = m_responseStatusCode;
      // Codes below 300 are not errors, so they are raised to 502 Bad Gateway; for example, the
      // default 200 becomes 502, while 404 is kept.
      if(code < 300)
      {
        // We want to force it to an error
        code = HttpServletResponse.SC_BAD_GATEWAY;
      }
      if(m_responseErrorMsg != null)
      {
        // The encoding is read through getRequestAttribute, so a ServletUtils special value for
        // responseencoding takes precedence over the request attribute.
        String encoding = (String)getRequestAttribute("responseencoding");
        byte[] errBytes = null;
        try
        {
          // If the encoding is missing, or getBytes rejects it, errBytes stays null and the
          // container's sendError is used with the message.
          if(encoding != null)
          {
            errBytes = m_responseErrorMsg.getBytes(encoding);
          }
        } catch(Exception ignore)
        {
        }

        if(errBytes == null)
        {
          httpResponse.sendError(code, m_responseErrorMsg);
        } else
        {
          // Create the response ourself
          httpResponse.setStatus(code);
          httpResponse.setContentLength(errBytes.length);
          // The message becomes the whole text/html body in the requested encoding, and its byte
          // count is set as the content length.
          httpResponse.setContentType("text/html");
          httpResponse.setCharacterEncoding(encoding);
          OutputStream out = httpResponse.getOutputStream();
          out.write(errBytes);
        }
      } else
      {
        // Use default message from Servlet or container
        httpResponse.sendError(code);
      }

      // Marks the response as sent whichever branch ran, but only for HTTP responses.
      m_responseSent = true;
    }
  }

  /**
   * This method returns whether <code>request</code> was a
   * HTTP servlet request.
   *
   * @return a <code>boolean</code> value indicating whether the request
   *   was a HTTP servlet request.
   */
  public boolean isHttpRequest()
  {
    return (m_request instanceof HttpServletRequest);
  }

  /**
   * Gets the HTTP session that was active for this request.
   *
   * @return a <code>HttpSession</code> object representing the
   *   current http session currently in use.
   */
  public HttpSession getSession()
  {
    if(m_request instanceof HttpServletRequest)
    {
      HttpServletRequest httpRequest = (HttpServletRequest)m_request;
      // Creates a session if none exists; non-HTTP requests get null.
      return httpRequest.getSession();
    }
    return null;
  }

  /**
   * This method returns whether binary data has been read for
   * the current request, or not.
   *
   * @return a <code>boolean</code> value indicating whether binary
   *   data was posted with the current request.
   */
  public boolean isBinaryPost()
  {
    return m_isBinaryPost;
  }

  /**
   * A method called to toggle and set the status of binary data in
   * the current request.
   *
   * @param isBinaryPost A <code>boolean</code> value representing
   *   whether a request is coming from binary sources.
   */
  public void setIsBinaryPost(boolean isBinaryPost)
  {
    m_isBinaryPost = isBinaryPost;
  }

  /**
   * This describes whether response headers should be sent direct
   * or stored for later.
   *
   * @return a <code>boolean</code> value indicating whether the response
   *   headers should be sent directly.
   */
  public boolean getSendResponseHeadersDirect()
  {
    return m_sendResponseHeadersDirect;
  }

  /**
   * This method set dependent on <code>sendResponseHeaderDirect</code>,
   * if the response headers should be sent direct, or head to a place
   * of more incremental processing.
   *
   * @param sendResponseHeadersDirect a <code>boolean</code> value
   *   indicating whether to send headers to receiver directly, or if not
   *   to store for later.
   */
  public void setSendResponseHeadersDirect(boolean sendResponseHeadersDirect)
  {
    // Only records the flag; the header setters in this class never read it.
    m_sendResponseHeadersDirect = sendResponseHeadersDirect;
  }

  /**
   * This method gets a <code>boolean</code> value indicating whether a
   * response has been sent.
   *
   * @return a <code>boolean</code> value representing whether this response
   * has been sent previously.
   */
  public boolean getResponseSent()
  {
    // Only sendStandardHttpErrorResponse and setResponseSent change this flag within this class.
    return m_responseSent;
  }

  /**
   * This method will set a <code>boolean</code> value indicating whether a
   * response has been sent previously.
   *
   * @param responseSent A <code>boolean</code> value used to set whether the
   *   response state has been sent previously.
   */
  public void setResponseSent(boolean responseSent)
  {
    m_responseSent = responseSent;
  }

  /**
   * This method returns the input stream of the servlet request.
   *
   * @return a working InputStream for a servlet request.
   */
  public InputStream getServletInputStream()
    throws IOException
  {
    // Always returns the container's stream; a manufactured input stream is never consulted here.
    return m_request.getInputStream();
  }

  /**
   * This method returns the output stream of the servlet response.
   *
   * @return a working OutputStream for a servlet request.
   */
  public OutputStream getServletOutputStream()
    throws IOException
  {
    return m_response.getOutputStream();
  }

  /**
   * Gets the assigned input stream.
   *
   * @return a <code>InputStream</code> object that was associated with
   *   this InputStream.
   */
  public InputStream getManufacturedInputStream()
  {
    return m_in;
  }

  /**
   * This method is given an explicit input stream to
   * trump the default behavior of pulling from the servlet container.
   *
   * @param stream An <code>InputStream</code> object that
   *   data for this request will be taken from.
   */
  public void setManufacturedInputStream(InputStream stream)
  {
    // Only stores the stream; callers read it back through getManufacturedInputStream.
    m_in = stream;
  }

  /**
   * This method returns any manufactured output stream.
   *
   * @return a well set OutputStream that the caller should use.
   */
  public OutputStream getManufacturedOutputStream()
  {
    return m_out;
  }

  /**
   * This method is given an explicit output stream
   *
   * @param stream An <code>OutputStream</code> object filled
   *   with a non-encoded HTML response.
   */
  public void setManufacturedOutputStream(OutputStream stream)
  {
    m_out = stream;
  }

  /**
   * This sets the current configuration as the owner of this
   * response.
   */
  public void setCurrentConfigAsOwner()
  {
    // Stores the current m_servletConfig, which may still be null; getCurrentConfigOwner reads it
    // back from the same request attribute.
    m_request.setAttribute("IdcOwnerConfig", m_servletConfig);
  }

  /**
   * This logs out the currently logged-in user for the specific app
   * server.
   *
   * This is a convenience wrapper around the logout functionality
   * provided by ServletUtils.m_helper.
   */
  public void logout()
  {
    // Delegates to the static helper in ServletUtils, so what logout does depends on which
    // AppServerHelper is installed there.
    ServletUtils.m_helper.logout(this);
  }

  /**
   * This gets the current config owner.
   *
   * @return <code>CalvoNorData</code> the configuration owner for this
   *   current request.
   */
  public CalvoNorData getCurrentConfigOwner()
  {
    // Any value under IdcOwnerConfig that is not an CalvoNorData makes this cast throw
    // ClassCastException.
    return (CalvoNorData)m_request.getAttribute("IdcOwnerConfig");
  }

  /**
   * This allows us to see what version of this file is in the jar file
   */
  static public Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 103673 $";
  }

  public void trace(String msg, Throwable t)
  {
    // Prints to standard output, unlike log, which writes to the servlet context.
    System.out.println(msg);
    if(t != null)
    {
      t.printStackTrace();
    }
  }


  public void log(String msg, Throwable t)
  {
    m_servletContext.log(msg, t);
  }

}
