package zalleria;

import zendatra.common.CryptoCommonUtils;
import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.FileUtilsCfgBuilder;
import zendatra.common.IdcAppendable;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.serialize.HttpProtocolUtils;
import zendatra.server.FileService;
import zendatra.server.Service;
import zendatra.server.ServiceHttpImplementor;
import zendatra.shared.FilterImplementor;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;

public class WebdavSerializer implements FilterImplementor
{

  public Workspace m_ws = null;
  public DataBinder m_binder = null;
  public ExecutionContext m_cxt = null;
  public static String m_cookieParameterSeparator = ":";

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    m_ws = ws;
    m_binder = binder;
    m_cxt = cxt;
    int returnCode = 0;
    String parameter = (String) m_cxt.getCachedObject("filterParameter");
    if (parameter.equals("parseDataForServiceRequest"))
    {
      try
      {
        returnCode = doParse();
      }
      catch (IOException e)
      {
        String msg = LocaleUtils.encodeMessage(
            "csUnableToParseWebdavRequest", e.getMessage());
        throw new DataException(msg, e);
      }
    }
    else if (parameter.equals("continueParseDataForServiceRequest"))
    {
      if (DataBinderUtils.getBoolean(m_binder, "IS_WEBDAV_REQUEST", false))
      {
        returnCode = continueParse();
      }
    }
    else if (parameter.equals("prepareHttpResponseHeader") &&
             (cxt instanceof Service))
    {
      if (DataBinderUtils.getBoolean(m_binder, "IS_WEBDAV_REQUEST", false))
      {
        returnCode = prepareHttpResponseHeader();
      }
    }
    // Edits the response header for HEAD requests.
    else if (parameter.equals("editHttpResponseHeader") &&
             (cxt instanceof Service))
    {
      if (DataBinderUtils.getBoolean(m_binder, "IS_WEBDAV_REQUEST", false))
      {
        returnCode = editHttpResponseHeader();
      }
    }
    else if (parameter.equals("preDoResponse") &&
             (cxt instanceof Service))
    {
      if (DataBinderUtils.getBoolean(m_binder, "IS_WEBDAV_REQUEST", false))
      {
        returnCode = preDoResponse();
      }
    }
    else if (parameter.equals("preDoFileResponse") &&
             (cxt instanceof Service))
    {
      if (DataBinderUtils.getBoolean(m_binder, "IS_WEBDAV_REQUEST", false))
      {
        returnCode = preDoFileResponse();
        if (returnCode == 0)
        {
          returnCode = preDoResponse();
        }
      }
    }
    return returnCode;
  }

  public int doParse() throws DataException, ServiceException, IOException
  {
    int returnCode = 0;

    if (isWebdavRequest())
    {
      m_binder.setEnvironmentValue("IS_WEBDAV_REQUEST", "1");
      parseWebdav();
      returnCode = 1;
    }
    else // Browser requests
    {
      // Check login state support
      String queryString = m_binder.getEnvironmentValue("QUERY_STRING");
      if ((queryString != null) &&
          (queryString.indexOf("WebdavSessionID") >= 0))
      {
        String locale = null;
        String encoding = null;
        String newHttpInternetUser = null;
        if (m_binder.getEnvironmentValue("HTTP_INTERNETUSER") != null)
        {
          locale = WebdavUtils.getCookie(m_binder, "IdcLocale");
          encoding = DataSerializeUtils.determineEncoding(m_binder, null);

          String tempEncoding = getEncoding(locale, encoding);
          boolean tempUnicodeFirst = true;
          newHttpInternetUser =
            fullTranslate(m_binder.getEnvironmentValue("HTTP_INTERNETUSER"),
                           tempEncoding, m_binder, tempUnicodeFirst);
          m_binder.m_environment.put("HTTP_INTERNETUSER", newHttpInternetUser);
        }
      }
    }
    return returnCode;
  }

  public int continueParse() throws DataException, ServiceException
  {
    int returnCode = 0;
    String method = m_binder.getEnvironmentValue("REQUEST_METHOD");
    // OPTIONS has no body to read; every other method is handled here.
    if (!method.equalsIgnoreCase("OPTIONS"))
    {
      if (method.equalsIgnoreCase("PUT"))
      {
        Report.trace("webdav", "Entered PUT in continueParse().", null);
        Boolean isChunkTransferEnabled = 
            SharedObjects.getEnvValueAsBoolean("ChunkTransferEnabled", false);
        // Check if chunked transfer feature is enabled or not from config setting.
        if( isChunkTransferEnabled )
        {
          Report.trace("webdav",
            "WebdavSerializer.continueParse():ChunkTransferEnabled is set to true.", null);
          String transferEncoding = m_binder
              .getEnvironmentValue("Transfer-Encoding");
          String contentLengthStr = m_binder.getEnvironmentValue("CONTENT_LENGTH");
          long contentLength = NumberUtils.parseLong(contentLengthStr, 0L);
          String expectedEntityLengthStr = m_binder
              .getEnvironmentValue("X-Expected-Entity-Length");
          long expectedEntityLength = NumberUtils.parseLong(
              expectedEntityLengthStr, -1l);
          Report.trace("webdav", "TRANSFER_ENCODING:" + transferEncoding + ","
              + "CONTENT_LENGTH_STRING:" + contentLengthStr + ","
              + "X_EXPECTED_ENTITY_LENGTH_STRING:" + expectedEntityLengthStr,
              null);
          // When the PUT request is not chunked and has a CONTENT-LENGTH header,
          // call readFile() to write inStream data into the file.
          if( !("chunked".equalsIgnoreCase(transferEncoding)) && 
              (contentLength >= 0) )
          {
            Report.trace("webdav", "Executing readFile() method.", null);
            readFile(m_binder, "primaryFile");
            
          }
          // Chunked transfer with an expected entity length, as sent by Mac OS X clients.
          else if( expectedEntityLength >= 0 )
          {
            Report.trace("webdav",
                "Client might be Mac OS X. Executing readFile() method.", null);
            m_binder.setEnvironmentValue("CONTENT_LENGTH", String
                .valueOf(expectedEntityLength));
            readFile(m_binder, "primaryFile");
          }
          else
          {
            Report.trace("webdav", "Executing readChunkedDataToFile() method.",
                null);
            // In case of chunk transfer, READ CHUNK DATA and WRITE IT TO
            // STREAM.
            readChunkedDataToFile(m_binder, "primaryFile");
          }
        }
        else
        {
          Report.trace("webdav", "Executing readFile() method.", null);
          readFile(m_binder, "primaryFile");
        }
        Report.trace("webdav", "Done writing the stream to file.", null);
      }
      else
      {
        try
        {
          // read the webdav request body, if any.
          getRequestContent(m_binder, "REQUEST_DAV_BODY");
        }
        catch (IOException e)
        {
          throw new DataException(null, e);
        }
      }// if-else
    }

    // If this is WebDAV request invoked from Custom extends from Service.
    if (m_cxt instanceof Service)
    {
      if( !method.equalsIgnoreCase("OPTIONS") )
      {
        checkCookieLogin();
        // Save login state against sessionID.
        saveCookieLogin();
      }
      else
      {
        // Handle the 'MODIFYAUTH' header.
        checkModifyAuthHeader(); 
      }
    }
    return returnCode;
  }

  public int prepareHttpResponseHeader()
  {
    Object serviceHttpImplementorObj = m_cxt.getCachedObject("HttpImplementor");
    Object responseBufferObj = m_cxt.getCachedObject("responseBuffer");

    if (serviceHttpImplementorObj == null || responseBufferObj == null ||
        !((responseBufferObj instanceof StringBuffer) ||
          (responseBufferObj instanceof IdcStringBuilder)) ||
        !(serviceHttpImplementorObj instanceof ServiceHttpImplementor))
    {
      return 0;
    }

    ServiceHttpImplementor serviceHttpImplementor =
      (ServiceHttpImplementor) serviceHttpImplementorObj;
    DataBinder data = serviceHttpImplementor.m_binder;

    String useWebdavCookieStr =
      WebdavUtils.getCookie(data, "UseWebdavCookie");
    boolean useWebdavCookie =
      StringUtils.convertToBool(useWebdavCookieStr, false);
    // Send Set-Cookie when the client asks for the WebDAV cookie.
    if (useWebdavCookie && (m_cxt instanceof Service))
    {
      saveCookieLogin();
    }
    String binderHeaderStr = null;
    IdcStringBuilder header = new IdcStringBuilder();

    String browsingMode = data.getLocal("fldBrowsingMode");
    if (browsingMode != null)
    {
      data.putLocal("Idc-FldBrowsingMode", browsingMode);
    }

    for (int i = 0; i < WebdavConstants.DAV_HEADERS.length; i++)
    {
      if (data.getLocal(WebdavConstants.DAV_HEADERS[i]) != null)
      {
        header.append("\r\n" + WebdavConstants.DAV_HEADERS[i] + ": " +
                      data.getLocal(WebdavConstants.DAV_HEADERS[i]));
      }
    }

    String versionInfo =
      "\r\nIdc-Version: 2.0; owner=\"Oracle\"; desc=\"Oracle UCM WebDAV Server\"";
    header.append(versionInfo);

    String statusCodeString = data.getLocal("httpStatusReturnCode");
    if (statusCodeString != null && statusCodeString.length() > 0)
    {
      statusCodeString = statusCodeString.trim();
      int statusCode = Integer.parseInt(statusCodeString);
      if (statusCode == 401)
      {
        serviceHttpImplementor.setPromptForLogin(true);
      }

      // Set the request to override the first line in header
      String openningHeader = HttpProtocolUtils.getOpeningHeaderString(statusCode);
      data.setEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER", openningHeader + "\r\n");
    }
    String method = m_binder.getEnvironmentValue("REQUEST_METHOD");

    if (WebdavConstants.isUniquelyWebdavMethod(method))
    {
      // change content type to text/xml
      // if we're not actually sending a login prompt
      if (serviceHttpImplementor.m_promptForLogin == false)
      {
        String postfix = "";
        if (data.m_contentType.indexOf("\r") >= 0)
        {
          postfix = data.m_contentType.substring(data.m_contentType.indexOf("\r"));
        }
        data.setContentType("text/xml; charset=\"utf-8\"" + postfix);
      }
    }

    // Even if we didn't modify, we have to do this to re-add the header.
    binderHeaderStr = data.getContentType() + header.toString();
    data.setContentType(binderHeaderStr);
    return 0;
  }

  public int editHttpResponseHeader()
  {
    Object serviceHttpImplementorObj = m_cxt.getCachedObject("HttpImplementor");
    Object responseBufferObj = m_cxt.getCachedObject("responseBuffer");

    if (serviceHttpImplementorObj == null || responseBufferObj == null ||
        !((responseBufferObj instanceof StringBuffer) ||
          (responseBufferObj instanceof IdcStringBuilder)) ||
        !(serviceHttpImplementorObj instanceof ServiceHttpImplementor))
    {
      return 0;
    }

    ServiceHttpImplementor serviceHttpImplementor = (ServiceHttpImplementor) serviceHttpImplementorObj;
    DataBinder data = serviceHttpImplementor.m_binder;
    String method = m_binder.getEnvironmentValue("REQUEST_METHOD");
    if (method.equalsIgnoreCase("HEAD"))
    {
      String contentLength = data.getLocal("contentLength");
      if (contentLength != null && contentLength.length() > 0 && !contentLength.equals("null"))
      {
        String responseBufferStr = responseBufferObj.toString();
        String oldHeader = responseBufferStr.toUpperCase();
        String contentLengthString = "CONTENT-LENGTH:";
        int contentLengthStart = oldHeader.lastIndexOf(contentLengthString);
        String prefix = null, postfix = null;
        if (contentLengthStart < 0)
        {
          // If Content-Length header not present, insert it before
          // the end of the header.
          contentLengthStart = oldHeader.lastIndexOf("\r\n\r\n");
          contentLengthStart = ((contentLengthStart < 0) ? (oldHeader.length()) : contentLengthStart);
          prefix = responseBufferStr.substring(0, contentLengthStart) + "\r\n";
          postfix = "\r\n\r\n";
        }
        else
        {
          // If present, replace it.
          prefix = responseBufferStr.substring(0, contentLengthStart);
          int contentLengthEnd = oldHeader.indexOf("\r\n", contentLengthStart);
          postfix = responseBufferStr.substring(contentLengthEnd);
        }
        setBufferLength(responseBufferObj, 0);
        appendToBuffer(responseBufferObj,
                       prefix + "Content-Length: " + contentLength + postfix);
      }
    }
    return 0;
  }

  /**
   * Sets the length of the responseBuffer.
   * @param headerBuffer responseBuffer.
   * @param len length to set.
   */
  public void setBufferLength(Object headerBuffer, int len)
  {
    if (headerBuffer instanceof IdcStringBuilder)
    {
      ((IdcStringBuilder) headerBuffer).setLength(len);
    } else
    {
      ((StringBuffer) headerBuffer).setLength(len);
    }
  }

  /**
   * Appends string to responseBuffer.
   * @param headerBuffer Buffer to be appended
   * @param s string to append in the buffer.
   */
  public void appendToBuffer(Object headerBuffer, String s)
  {
    if (headerBuffer instanceof IdcAppendable)
    {
      ((IdcAppendable) headerBuffer).append(s);
    } else
    {
      ((StringBuffer) headerBuffer).append(s);
    }
  }

  public int preDoResponse()
    throws DataException
  {
    Service service = (Service) m_cxt;
    // prevent dynamic HTML code from being attached to dynhtml responses
    service.setDoResponsePageDynHtmlCalculation(false);
    // hint to the AxResponse to allow zero length responses
    service.setConditionVar("AllowZeroLengthResponse", true);
    // Avoid a null HTML page in the response.
    if (service.getHtmlPageAsBytes() == null)
    {
      service.setHtmlPageAsBytes(new byte[0]);
    }

    Object[] filterParams = (Object[]) m_cxt.getCachedObject("preDoResponse:parameters");
    boolean isError = ((Boolean) filterParams[0]).booleanValue();
    ServiceException err = (ServiceException) filterParams[1];

    Object serviceHttpImplementorObj = m_cxt.getCachedObject("HttpImplementor");

    if (serviceHttpImplementorObj != null)
    {
      if (serviceHttpImplementorObj instanceof ServiceHttpImplementor)
      {
        ServiceHttpImplementor serviceHttpImplementor =
          (ServiceHttpImplementor) serviceHttpImplementorObj;
        serviceHttpImplementor.m_httpSendResponseHeaderEncoding = DataSerializeUtils.
                        getSystemEncoding();
      }
    }

    if (isError)
    {
      String method = m_binder.getEnvironmentValue("REQUEST_METHOD");

      // if we don't find an error code, send the default (424)
      if (err.m_protocolCode == -1) // special code for this case.
      {
        int defaultProtocolCode =
          DataBinderUtils.getInteger(m_binder, "defaultErrorProtocolCode", 424);
        Report.error("webdav", null, err);
        err.m_protocolCode = defaultProtocolCode;
      }
      else
      {
        Report.trace("webdav", null, err);
      }
      err.m_errorCode = -64;
      m_binder.putLocal("httpStatusReturnCode", Integer.toString(err.m_protocolCode));
      // only GET, PUT and DELETE are allowed to have the
      // standard (non-XML) error return format in the
      // HTML message body
      if (!(method.equals("GET") ||
            method.equals("PUT") ||
            method.equals("DELETE")))
      {
        Document xml = WebdavXMLUtils.getXML();
        WebdavXMLUtils.addErrorAndReport(
          xml, WebdavUtils.getPrePath(m_binder) + WebdavUtils.getPath(m_binder),
          err, m_binder.getLocal("StatusMessage"));
        try
        {
          WebdavUtils.send(xml, m_binder, service);
        }
        catch (Exception ioe)
        {
          String msg = LocaleUtils.encodeMessage(
            "csCouldNotSendWebdavOutputToClient", err.getMessage());
          Report.error("webdav", msg, ioe);
        }
      }
      filterParams[0] = new Boolean(false);

      // don't send data for error responses
      if (m_cxt instanceof FileService)
      {
        FileService fileService = (FileService) m_cxt;
        fileService.setSendFile(false);
      }
    }
    return 0;
  }

/**
 * When there is no error and no download content, writes a header with a
 * zero Content-Length directly to the output and returns -1. Otherwise
 * marks the response as not a save-as download and returns 0.
 * @return -1 if the response has already been sent, 0 otherwise
 */
  public int preDoFileResponse() throws ServiceException
  {
    Object[] filterParams = (Object[]) m_cxt.getCachedObject("preDoResponse:parameters");
    boolean isError = ((Boolean) filterParams[0]).booleanValue();
    FileService service = (FileService) m_cxt;
    DataStreamWrapper stream = service.getDownloadStream(false);

    if (!isError &&
        (stream == null ||
         stream.m_streamLength <= 0))
    {
      String contentTypeStr = "text/html";
      long cLength = 0;

      // The Content-Length header is carried in the content type.
      contentTypeStr = contentTypeStr + "\r\nContent-Length: " + cLength;

      m_binder.setContentType(contentTypeStr);
      String header = service.getHttpImplementor()
                             .createHttpResponseHeader()
                             .toString();

      try
      {
        service.getOutput().write(header.getBytes());
        service.getOutput().flush();
      }
      catch (Exception e)
      {
        String msg = LocaleUtils.encodeMessage("csErrorAccessingForDownload",
                                               null,
                                               service.getDownloadName());
        service.createServiceException(e, msg);
      }

      return -1;
    }

    m_binder.putLocal("noSaveAs", "1");
    return 0;
  }

public boolean isWebdavRequest()
  {
    // Test at this point to see if this is a webdav request.
    boolean isWebdav = false;
    String method = m_binder.getEnvironmentValue("REQUEST_METHOD");
    if ((method != null) &&
        !(method.equalsIgnoreCase("POST")))
    {
      if (method.equalsIgnoreCase("GET") ||
               method.equalsIgnoreCase("HEAD"))
      {
        if (m_binder.getEnvironmentValue("WEBDAVURL") != null)
        {
          isWebdav = true;
        }
      }
      else
      {
        if (WebdavConstants.isWebdavMethod(method))
        {
          isWebdav = true;
        }
      }
    }
    return isWebdav;
  }

  /**
   * Webdav-specific code for parsing request
   */
  public void parseWebdav()
    throws DataException, ServiceException, IOException
  {
    String locale;
    locale = WebdavUtils.getCookie(m_binder, "IdcLocale");
    if (locale == null)
    {
      locale = LocaleResources.getSystemLocale().m_name;
      Report.trace("webdav", "Locale for webdav protocol not in IdcLocale cookie, using system default", null);
    }
    Object cachedEncodingObj = m_cxt.getCachedObject("encoding");
    String cachedEncoding = cachedEncodingObj == null ? null : (String) cachedEncodingObj;
    String encoding = "UTF8";
    boolean unicodeFirst = false;
    // Only change from UTF-8 decoding for Microsoft WebDAV clients that
    // send no Content-Language, or when URL-ENCODING is given explicitly.

    String urlEncoding = m_binder.getEnvironmentValue("URL-ENCODING");
    String contentLanguage = m_binder.getEnvironmentValue("CONTENT-LANGUAGE");
    String userAgent = m_binder.getEnvironmentValue("HTTP_USER_AGENT");

    // Explicitly log headers
    Report.trace("webdav", "Http Headers Controlling Decoding [User-Agent=" + userAgent +
                 ", Content-Language=" + contentLanguage + "]", null);

    if ((urlEncoding == null) || (urlEncoding.length() == 0))
    {
      boolean changeEncoding = false;
      if ((userAgent != null) && ((userAgent.indexOf("Microsoft Data Access Internet Publishing Provider") >= 0) || (userAgent.indexOf("Microsoft-WebDAV-MiniRedir") >= 0)))
      {
        if ((contentLanguage == null) || (contentLanguage.length() == 0))
        {
          changeEncoding = true;
        }
      }

      if (changeEncoding == true)
      {
        encoding = getEncoding(locale, cachedEncoding);
        unicodeFirst = true;
      }
    } else
    {
      Report.trace("webdav", "Encoding explicitly specified by URL-ENCODING header/env variable, value=" + urlEncoding, null);
      // Only the part before ';' is used as the encoding, and only
      // if it is longer than two characters.
      int index = urlEncoding.indexOf(';');
      String encodingPart = null;
      if (index >= 0)
      {
        encodingPart = urlEncoding.substring(0, index);
      } else
      {
        encodingPart = urlEncoding;
      }
      if (encodingPart != null && encodingPart.length() > 2)
      {
        encoding = encodingPart;
      }
    }

    String debugUrl = m_binder.getEnvironmentValue("ORIGINALURL");
    Report.trace("webdav", "Before decoding " +
                 "(locale=" + locale +
                 ", encoding=" + encoding +
                 ", unicodeFirst=" + unicodeFirst +
                 ") , ORIGINALURL=" + debugUrl, null);
    String[] headersToReEncode = new String[]
      {"ORIGINALURL", "WEBDAVURL", "DESTINATION", "REMOTE_USER"};
    for (int i = 0; i < headersToReEncode.length; i++)
    {
      String header = m_binder.getEnvironmentValue(headersToReEncode[i]);
      if (header != null)
      {
        // In general, the goal is to translate from the given encoding to UTF-8.
        String newHeaderValue =
          fullTranslate(header, encoding, m_binder, unicodeFirst);
        // Strip a trailing current-directory segment ("/./" or "/.").
        if (newHeaderValue.endsWith("/./"))
        {
          newHeaderValue = newHeaderValue.substring(0, newHeaderValue.length() - 2);
        }
        else if (newHeaderValue.endsWith("/."))
        {
          newHeaderValue = newHeaderValue.substring(0, newHeaderValue.length() - 1);
        }
        m_binder.setEnvironmentValue(headersToReEncode[i], newHeaderValue);
      }
    }

    String translateddebug = m_binder.getEnvironmentValue("ORIGINALURL");
    Report.trace("webdav", "After decoding, ORIGINALURL=" + translateddebug, null);

    String newHttpInternetUser = null;
    if (m_binder.getEnvironmentValue("HTTP_INTERNETUSER") != null)
    {
      // Translate username to UTF-8.
      String tempEncoding = getEncoding(locale, cachedEncoding);
      boolean tempUnicodeFirst = true;
      newHttpInternetUser =
        fullTranslate(m_binder.getEnvironmentValue("HTTP_INTERNETUSER"),
                       tempEncoding, m_binder, tempUnicodeFirst);
      m_binder.setEnvironmentValue("HTTP_INTERNETUSER", newHttpInternetUser);
    }

    // Determine which service to run in the webdav folder.
    String path = WebdavUtils.getWebdavUrl(m_binder);
    if (path == null)
    {
      path = "";
    }

    String method = m_binder.getEnvironmentValue("REQUEST_METHOD");
    String service = determineService(method, path, m_binder);
    Report.trace("webdav", "Webdav method '" + method +
                 "' calls service '" + service +
                 "' for path '" + path + "'", null);

    // Store service.
    m_binder.putLocal("IdcService", service);
  }

  public String determineService(String method, String path, DataBinder data)
    throws DataException, ServiceException
  {
    DataResultSet rootServices = SharedObjects.getTable("CoreWebdavServices");

    // check filter for a service request mapping and override the current one.
    m_cxt.setCachedObject("webdavPath", path);
    m_cxt.setCachedObject("webdavMethod", method);
    int ret = PluginFilters.filter("webdavParsePath", m_ws, data, m_cxt);
    if (ret == -1)
    {
      String errMsg = LocaleResources.localizeMessage("!csFilterError,webdavRootPropfind", null);
      throw new DataException(errMsg);
    }

    String service = m_binder.getLocal("webdavService");
    if (service == null)
    {
      service = ResultSetUtils.findValue(rootServices, "request", method, "service");
    }

    if (service == null)
    {
      String msg = LocaleUtils.encodeMessage(
        "csCouldNotDetermineServiceForMethodPath", null, method, path);
      throw new ServiceException(msg);
    }
    return service;
  }

  public String getRequestContent(DataBinder data, String contentName)
    throws IOException
  {
    int contentLength;
    try
    {
      contentLength = Integer.parseInt(
        data.getEnvironmentValue("CONTENT_LENGTH"));
    }
    catch (Exception e) // missing or invalid length means no body
    {
      contentLength = 0;
    }

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int numRead = 0;
    int bytesLeft = contentLength;
    while (bytesLeft > 0)
    {
      numRead = data.m_inStream.read(buffer, 0, Math.min(buffer.length, bytesLeft));
      if (numRead < 0)
      {
        throw new IOException();
      }
      byteStream.write(buffer, 0, numRead);
      bytesLeft -= numRead;
    }
    byte[] byteArray = byteStream.toByteArray();
    String webdavStream = StringUtils.getString(byteArray, "UTF8");
    data.putLocal(contentName, webdavStream);
    return webdavStream;
  }

  /**
   * Copies the request body into a temporary file and stores the
   * file's path in the binder under key + ":path".
   */
  protected void readFile(DataBinder data, String key) throws ServiceException
  {
    // count is used to avoid different files with the same name collions.
    long count = DataBinder.getNextFileCounter();

    // Get original file name.
    String originalFilePath = WebdavUtils.getPath(data);
    originalFilePath = FileUtils.fileSlashes(originalFilePath);
    String fileName = FileUtils.getName(originalFilePath);

    // Keep the extension of the original file, if any.
    int index = fileName.lastIndexOf('.');
    if (index < 0)
    {
      index = fileName.length();
    }

    OutputStream fos = null;

    // Build temporary file name.
    String name = "";
    try
    {
      name = null;
      if (data.m_overrideTempDir != null)
      {
        name = data.m_overrideTempDir;
      }
      else
      {
        name = DataBinder.m_tempDir;
      }
      name = name + Long.toString(count) + fileName.
             substring(index);

      // Copy stream to file.
      fos = FileUtilsCfgBuilder.getCfgOutputStream(name, "CoreWebdav");
      // Put temporary file name in the binder.
      data.m_localData.put(key + ":path", name);
      // add the filename to the Vector so that it can be deleted later.
      data.m_tempFiles.addElement(name);

      long numBytes = 0;
      long contentLength = WebdavUtils.getContentLength(data);
      int arraySize = 1024;
      byte[] bArray = new byte[arraySize];
      boolean isEnd = false;

      while (numBytes < contentLength && !isEnd)
      {
        int bRead = 0;
        bRead = data.m_inStream.read(bArray);
        if (bRead < 0)
        {
          isEnd = true;
          break;
        }
        fos.write(bArray, 0, bRead);
        numBytes += bRead;
        data.reportProgress(fileName, numBytes);
      }
    }
    catch (IOException e)
    {
      String msg = LocaleUtils.encodeMessage(
        "csUnableToReadWebdavFile", null);
      Report.error("webdav", msg, e);
      ServiceException se = new ServiceException(msg, e);
      // Return 507 (insufficient storage) for input/output exceptions.
      se.m_protocolCode = 507;
      throw se;
    }
    finally
    {
      try
      {
        if (fos != null)
        {
          fos.close();
        }
      }
      catch (IOException e)
      {
        throw new ServiceException(e);
      }
    }

    String contentLengthStr = m_binder.getEnvironmentValue("CONTENT_LENGTH");
    // Validate the length of the uploaded file against the CONTENT_LENGTH header.
    long contentLength = NumberUtils.parseLong(contentLengthStr, 0);
    if (contentLength > 0) // Defensive checks as well. Else cases will be handled at application level.
    {
      String path = m_binder.getLocal("primaryFile:path");
      if (path != null && path.length() > 0)
      {
        File f = FileUtilsCfgBuilder.getCfgFile(path, null);
        if (f.exists() && (f.length() != contentLength))
        {
          String msg = LocaleUtils.encodeMessage(
            "csInconsistentFileLength", null, contentLengthStr, "" + f.length());
          ServiceException se = new ServiceException(msg);
          se.m_protocolCode = 400;
          throw se;
        }
      }
    }
  }



  /*
   * readChunkedDataToFile() function for reading chunked data from HTTP request.
   * In case of chunked data stream, stream data will be in chunks.
   * @param data DataBinder instance.
   * @param key
   */
  protected void readChunkedDataToFile(DataBinder data, String key) throws ServiceException
  {
    // read the stream till you find the size of first chunk ie. till the CRLF is encountered.
    // Check if it is the last chunk, i.e. if chunk size read is zero.
    /*
     * If chunk size is not zero then read the chunk according to the size and write it to the stream.
     * Read the CRLF and again go for reading the size of chunk.
     */

    Report.trace("webdav", "Executing readChunkedDataToFile().", null);

    // count is used to avoid different files with the same name collions.
    long count = DataBinder.getNextFileCounter();

    // Get original file name.
    String originalFilePath = WebdavUtils.getPath(data);
    originalFilePath = FileUtils.fileSlashes(originalFilePath);
    String fileName = FileUtils.getName(originalFilePath);

    // Keep the extension of the original file, if any.
    int index = fileName.lastIndexOf('.');
    if (index < 0)
    {
      index = fileName.length();
    }

    OutputStream fos = null;

    // Build temporary file name.
    String name = "";
    try
    {
      name = null;
      if (data.m_overrideTempDir != null)
      {
        name = data.m_overrideTempDir;
      }
      else
      {
        name = DataBinder.m_tempDir;
      }
      name = name + Long.toString(count) + fileName.substring(index);

      // Copy stream to file.
      fos = FileUtilsCfgBuilder.getCfgOutputStream(name, "CoreWebdav");

      // Put temporary file name in the binder.
      data.m_localData.put(key + ":path", name);
      // add the filename to the Vector so that it can be deleted later.
      data.m_tempFiles.addElement(name);

      Integer contentLength = 0;
      Integer chunkSize = 0;
      do
      {
        Report.trace("webdav", "Inside the do-while loop.", null);
        // Get chunk data
        chunkSize = getChunkSize(data);
        if (chunkSize < 0)
        {
          break;
        }
        Report.info("webdav", "Chunk Size:" + chunkSize, null);
        readChunkData(data, chunkSize, fos);
        Report.trace("webdav", "Done reading the chunk.", null);
        // Read the CRLF
        readCRLF(data);
        Report.trace("webdav", "Done reading the CRLF.", null);
        contentLength = contentLength + chunkSize;
        Report.info("webdav", "Content Length:" + contentLength, null);
        // Report Progress.
        data.reportProgress(fileName, contentLength);
      } while (chunkSize > 0);

      if (chunkSize < 0)
      {
        String msg = LocaleUtils.encodeMessage("csNegativeChunkSize", null);
        Report.error("webdav", msg, null);
        ServiceException se = new ServiceException(msg);
        // Return 400 (bad request) for a negative chunk size.
        se.m_protocolCode = 400;
        throw (se);
      }

      // Read the Trailer.
      m_binder.getEnvironmentValue("Trailer");

      // Set the header CONTENT-LENGTH with the value got after copying
      // the stream data to file.
      data.setEnvironmentValue("CONTENT_LENGTH",
          contentLength.toString());

      Properties env = data.getEnvironment();
      if (env.containsKey("Transfer-Encoding"))
      {
        env.remove("Transfer-Encoding");
      }

    }// end of try block
    catch (IOException ioex)
    {
      String msg = LocaleUtils.encodeMessage("csUnableToReadWebdavFile", null);
      Report.error("webdav", msg, ioex);
      ServiceException se = new ServiceException(msg, ioex);
      // Return 507 (insufficient storage) for input/output exceptions.
      se.m_protocolCode = 507;
      throw se;
    }// end of catch block
    finally
    {
      try
      {
        if (fos != null)
        {
          fos.close();
        }
      }
      catch (IOException ioex)
      {
        Report.error("webdav", "Error while closing fos.", ioex);
        throw new ServiceException(ioex);
      }
    }// end of finally block.

    String contentLengthStr = m_binder.getEnvironmentValue("CONTENT_LENGTH");
    // Validate the length of the uploaded file against the CONTENT_LENGTH header.
    long contentLength = NumberUtils.parseLong(contentLengthStr, 0);

    // X-Expected-Entity-Length header is added by Mac's webdav client. This
    // gives the length of the just copied stream. So compare it with the
    // CONTENT_LENGTH to confirm that all chunks are read.
    String expectedEntityLengthStr = m_binder.getEnvironmentValue("X-Expected-Entity-Length");
    if( expectedEntityLengthStr != null )
    {
      Report.trace("webdav", "Client might be Mac OS X. comapring expected entity length with the length of stream read.", null );
      long expectedContentLength = NumberUtils.parseLong(expectedEntityLengthStr, 0);
      if( expectedContentLength != contentLength )
      {
        String msg = LocaleUtils.encodeMessage("csExpectedLengthMissmatch", null,
            expectedEntityLengthStr, "" + contentLengthStr);
        Report.error("webdav", msg, null);
        ServiceException se = new ServiceException(msg);
        se.m_protocolCode = 400;
        throw se;
      }
    }

    // Defensive checks as well. Else cases will be handled at application level.
    if (contentLength > 0)
    {
      Report.trace("webdav", "Final CONTENT LENGTH:" + contentLength, null);
      String path = m_binder.getLocal("primaryFile:path");
      if (path != null && path.length() > 0)
      {
        File f = new File(path);
        if (f.exists())
        {
          Report.trace("webdav", "Final File Length:" + f.length(), null);
          if (f.length() != contentLength)
          {
            String msg = LocaleUtils.encodeMessage("csInconsistentFileLength", null,
                contentLengthStr, "" + f.length());
            Report.error("webdav", msg, null);
            ServiceException se = new ServiceException(msg);
            se.m_protocolCode = 400;
            throw se;
          }
        }
      }
    }
  }

  /*
   * getChunkSize() function to read chunkSize till CRLF is encountered with the
   * chunkExtInfo and returns the chunkSize, or -1 at end of stream.
   * @param data DataBinder instance.
   */
  public int getChunkSize(DataBinder data) throws ServiceException
  {
    Report.trace("webdav", "Executing the getChunkSize() method", null);
    try
    {
      StringBuffer chunkSize = new StringBuffer();
      StringBuffer chunkExtn = new StringBuffer();// Chunk Extension info is
                                                    // ignored.
      char b = 0;
      do
      {
        b = (char) data.m_inStream.read();
        if (b == (char) -1)
        {
          Report.error("webdav", "Reached eof without encountering '\r\n'.", null);
          return -1;
        }
        if (b == ';')
        {
          Report.trace("webdav", "came across ';'", null);
          do
          {
            b = (char) data.m_inStream.read();
            if (b == (char) -1)
            {
              Report.error("webdav", "Reached eof without encountering '\r\n'.", null);
              return -1;
            }
            if (b == '\r')
            {
              b = (char) data.m_inStream.read();
              if (b == (char) -1)
              {
                Report.error("webdav", "Reached eof without encountering '\r\n'.", null);
                return -1;
              }
              if (b == '\n')
              {
                return Integer.valueOf(chunkSize.toString(), 16).intValue();
              }
              else
              {
                String msg = LocaleUtils.encodeMessage("csWrongChunkedBody", null);
                ServiceException se = new ServiceException(msg);
                se.m_protocolCode = 400;
                throw se;
              }
            }
            chunkExtn.append(b);
          }
          while (true);
        } // end of if
        if (b == '\r')
        {
          b = (char) data.m_inStream.read();
          if (b == (char) -1)
          {
            Report.error("webdav", "reached eof without encountering \r\n", null);
            return -1;
          }
          if (b == '\n')
          {
            Report.trace("webdav", "came across \r\n", null);
            return Integer.valueOf(chunkSize.toString(), 16).intValue();
          }
          else
          {
            String msg = LocaleUtils.encodeMessage("csWrongChunkedBody", null);
            Report.error("webdav", msg, null);
            ServiceException se = new ServiceException(msg);
            se.m_protocolCode = 400;
            throw se;
          }
        }
        chunkSize.append(b);
      }
      while (true);
    }
    catch (IOException ioex)
    {
      String msg = LocaleUtils.encodeMessage("csErrReadingChunkSize", null);
      Report.error("webdav", msg, ioex);
      ServiceException se = new ServiceException(msg);
      se.m_protocolCode = 507;
      throw se;
    }
  }

  /**
   * Reads chunk data according to the chunkSize. Writes chunkData in the fos.
   * @param data data
   * @param chunkSize Chunk Size
   * @param fos OutputStream instance
   */
  public void readChunkData(DataBinder data, int chunkSize, OutputStream fos)
      throws ServiceException
  {
    Report.trace("webdav", "Started Executing the readChunkData() method.", null);
    int bRead = 0;
    byte[] bArray = new byte[Math.max(0, Math.min(chunkSize, 1024))];
    try
    {
      // read chunkSize no. of data, stopping early only at end of stream,
      // and write the chunkData in the fos.
      int totalRead = 0;
      while (totalRead < chunkSize)
      {
        bRead = data.m_inStream.read(bArray, 0,
            Math.min(bArray.length, chunkSize - totalRead));
        if (bRead < 0)
        {
          break;
        }
        fos.write(bArray, 0, bRead);
        totalRead += bRead;
      }
      Report.info("webdav", chunkSize + " no. of Bytes read from the stream.", null);
    }
    catch (IOException ioex)
    {
      String msg = LocaleUtils.encodeMessage("csErrReadingChunkedData", null);
      Report.error("webdav", msg, ioex);
      ServiceException se = new ServiceException(msg);
      se.m_protocolCode = 507;
      throw se;
    }
  }

  /**
   * Reads the CRLF. Function to read the CRLF.
   * @param data data
   */
  public void readCRLF(DataBinder data) throws ServiceException
  {
    try
    {
      Report.trace("webdav", "Started Executing the readCRLF() method.", null);
      int b = data.m_inStream.read();
      if (b == '\r')
      {
        Report.trace("webdav", "Found \r", null);
      }
      else
      {
        // A chunk not followed by CRLF is a bad request.
        String msg = LocaleUtils.encodeMessage("csWrongChunkedBody", null);
        Report.error("webdav", msg, null);
        ServiceException se = new ServiceException(msg);
        se.m_protocolCode = 400;
        throw se;
      }
      b = data.m_inStream.read();
      if (b == '\n')
      {
        Report.info("webdav", "Found \n after \r .", null);
      }
      else
      {
        String msg = LocaleUtils.encodeMessage("csWrongChunkedBody", null);
        Report.error("webdav", msg, null);
        ServiceException se = new ServiceException(msg);
        se.m_protocolCode = 400;
        throw se;
      }
    }
    catch (IOException ioex)
    {
      String msg = LocaleUtils.encodeMessage("csErrReadingCRLF", null);
      Report.error("webdav", msg, ioex);
      ServiceException se = new ServiceException(msg);
      se.m_protocolCode = 507;
      throw se;
    }
  }// end of readCRLF()

  protected static String fullTranslate(String oldString, String encoding, DataBinder data, boolean unicodeFirst)
    throws IOException, ServiceException
  {
    String result;
    if (unicodeFirst)
    {
      // Unicode-safe mode: treat the header value as if
      // the byte were actually the character they claim to be
      String temp = translateString(oldString, encoding);
      byte[] buf = temp.getBytes("utf-8");
      String rawBuf = StringUtils.toStringRaw(buf);
      String rawResult = urlTranslate(rawBuf, data);
      result = translateString(rawResult, "utf-8");
    } else
    {
      // binary-safe mode: treat the bytes as characters,
      // to decode them into bytes of the correct encoding
      String temp = urlTranslate(oldString, data);
      result = translateString(temp, encoding);
    }
    return result;
  }

  /**
   * Translate  URL encoded string to normal representation.
   */
  protected static String urlTranslate(String in, DataBinder data) throws ServiceException
  {
    boolean isMutated = false;

    int length = in.length();
    //shortcut for empty strings;
    if (length == 0)
    {
      return "";
    }
    char[] chars = new char[length];
    in.getChars(0, length, chars, 0);

    int i = 0;
    int j = 0;
    for (; i < length; i++)
    {
      char ch = chars[i];
      if (ch == '%')
      {
        isMutated = true;
        break;
      }
    }
    j = i;

    while (i < length)
    {
      char ch = chars[i++];
      switch (ch)
      {
      case '%':
        if ((i + 1) < length)
        {
          String str = in.substring(i, i + 2);
          try
          {
            ch = (char)Integer.parseInt(str, 16);
            i += 2;
            break;
          }
          catch (Exception e)
          {
            String msg = LocaleUtils.encodeMessage("syErrorDecodingIntInString",
                null, str, in);
            Report.error("webdav", msg, e);
            ServiceException se = new ServiceException(msg, e);
            se.m_protocolCode = 400;
            throw se;
          }
        }
        else
        {
          String msg = LocaleUtils.encodeMessage("syErrorDecodingString", null, in);
          ServiceException se = new ServiceException(msg);
          se.m_protocolCode = 400;
          Report.error("webdav", msg, se);
          throw se;
        }

      }
      chars[j++] = ch;
    }

    return (isMutated != false) ? (new String(chars, 0, j)) : (in);
  }

  /**
   * Convert String with different encoding.
   */
  protected static String translateString(String oldString, String encoding)
    throws IOException
  {
    byte[] bvalue = StringUtils.getAsClientBytes(oldString);
    return StringUtils.getString(bvalue, 0, bvalue.length, encoding);
  }

  static Properties m_localeEncodingTable = null;

  /**
   * Helper to get encoding given a locale id and default encoding.
   */
  protected static String getEncoding(String theLocale, String defaultEncoding)
  {
    if (theLocale == null)
    {
      return defaultEncoding;
    }
    if (m_localeEncodingTable == null)
    {
      m_localeEncodingTable = buildLocaleEncodingTable();
    }
    if (m_localeEncodingTable == null)
    {
      return defaultEncoding;
    }
    return m_localeEncodingTable.getProperty(theLocale, defaultEncoding);
  }

  protected static Properties buildLocaleEncodingTable()
  {
    try
    {
      Properties encodingTable = new Properties();
      DataResultSet locales = SharedObjects.getTable("LocaleConfig");
      DataResultSet encoding = SharedObjects.getTable("IsoJavaEncodingMap");
      if (locales == null || encoding == null)
      {
        return null;
      }
      locales.first();
      while (locales.isRowPresent())
      {
        Properties props = locales.getCurrentRowProps();
        String localeId = props.getProperty("lcLocaleId");
        String isoEncoding = props.getProperty("lcIsoEncoding");
        int isoIndex = ResultSetUtils.getIndexMustExist(encoding, "lcIsoEncoding");
        int javaIndex = ResultSetUtils.getIndexMustExist(encoding, "lcJavaEncoding");
        Vector encodingRow = encoding.findRow(isoIndex, isoEncoding);
        String javaEncoding =  (String)encodingRow.elementAt(javaIndex);
        // Use KSC5601 in place of MS949.
        javaEncoding = javaEncoding.equalsIgnoreCase("MS949") ? "KSC5601" : javaEncoding;
        encodingTable.put(localeId, javaEncoding);
        locales.next();
      }
      return encodingTable;
    }
    catch (Exception e)
    {
      // Failed to build locale-encoding table from config files, let's use
      // the default as fall back.
      return null;
    }
  }

  public void checkCookieLogin()
    throws ServiceException
  {
    boolean doNothing = false;

    Service service = (Service)m_cxt;
    ServiceHttpImplementor serviceHttpImplementor = (ServiceHttpImplementor) m_cxt.getCachedObject("HttpImplementor");

    if (serviceHttpImplementor.isIntranetAuth())
    {
      doNothing = true;
    }
    String externalRoles = m_binder.getEnvironmentValue("EXTERNAL_ROLES");
    if (externalRoles != null)
    {
      doNothing =true;
    }

    // if webdavDisableSessionCookie is set, don't set or look for the cookie
    if (SharedObjects.getEnvValueAsBoolean("WebDAVDisableSessionCookie", false))
    {
      doNothing = true;
    }

    String user = m_binder.getLocal("dUser");
    if (user == null || user.length() == 0 || user.equalsIgnoreCase("anonymous"))
    {
      if (!doNothing)
      {
        String sessionID = WebdavUtils.getCookie(m_binder, "WebdavSessionID");
        user = getCookieUser(sessionID);
        if ((user != null) && !(user.equalsIgnoreCase("anonymous")))
        {
          m_binder.putLocal("dUser", user);
          WebdavUtils.setCookie(m_binder, "ZendatraLoginState", "1");
        }
      }
    }
    else
    {
      // The user is already known to the request.
      doNothing = true;
    }

    if (user == null || user.length() == 0 || user.equalsIgnoreCase("anonymous"))
    {
      // Anonymous users are prompted to log in.
      m_binder.putLocal("httpStatusReturnCode", "401");
      service.setPromptForLogin(true);
      // Display the offending method first.
      String method = m_binder.getEnvironmentValue("REQUEST_METHOD");
      String msg = LocaleUtils.encodeMessage(
        "csAnonymousUserCantPerformWebdavMethod", null, method);
      ServiceException se = new ServiceException(msg);
      se.m_errorCode = -20;
      se.m_protocolCode = 401;
      throw se;
    }
    else if (!doNothing)
    {
      try
      {
        ((Service)m_cxt).fillUserData(user);
      }
      catch (ServiceException e)
      {
        String msg = LocaleUtils.encodeMessage(
          "csCouldNotFillUserDataWebdav", null, user);
        ServiceException se = new ServiceException(msg);
        se.m_protocolCode = 500;
        Report.error("webdav", null, se);
        throw se;
      }
      serviceHttpImplementor.m_loginState = "1";
    }
  }

  /**
   * Support login state through Cookie.
   */
  public void saveCookieLogin()
  {
    Service service = (Service)m_cxt;

    // if webdavDisableSessionCookie is set, don't set the cookie
    if (SharedObjects.getEnvValueAsBoolean("WebDAVDisableSessionCookie", false))
    {
      return;
    }

    String loginState = service.getLoginState();
    if (!StringUtils.convertToBool(loginState, false))
    {
      return;
    }

    String modifyAuth = m_binder.getEnvironmentValue("MODIFYAUTH");
    long expiryDate = getWebdavMaxInactiveInterval();
    String cookie = null;

    if( modifyAuth != null ) // Set SessionID as anonymous and cookie expiry to
                             // anonymous user's dataformat.
    {
      cookie = "anonymous" + m_cookieParameterSeparator + expiryDate + m_cookieParameterSeparator;
    }
    else
    {
      String user = m_binder.getLocal("dUser");
      if ((user != null) && (user.length() > 0) && !(user.equalsIgnoreCase("anonymous")))
      {
        String originalUser = m_binder.getEnvironmentValue("ORIGINAL_USER");

        // Prefer the original user when one is given.
        if ((originalUser!=null) && (originalUser.length() > 0) && !(originalUser.equalsIgnoreCase("anonymous")))
        {
          user=originalUser;
        }
        // Encode the user name so that it is safe in a cookie header.
        user = StringUtils.encodeHttpHeaderStyle(user, false);
      }

      cookie = user + m_cookieParameterSeparator + expiryDate + m_cookieParameterSeparator;
    }

    // Get the secret key.
    String key = WebdavSerializer.getWebdavSecretKey();
    if (null == key)
    {
      return;
    }

    // Encode the data using the secret key.
    String encodedCookie = CryptoCommonUtils.sha1UuencodeHash(cookie, key);
    // append each cookie component : User info + ExpiryDate + EncodedKey
    String sessionID = cookie + encodedCookie;
    String cookieString;
    if( modifyAuth != null ) // Set SessionID as anonymous and expire the cookie.
    {
      cookieString = "WebdavSessionID=" + sessionID +
           ";Expires=Thu, 01-Jan-1970 00:00:10 GMT;path=/";
      // Disable the HTTP keep alive option.
      m_binder.putLocal("Connection", "close");
    }
    else
    {
      cookieString = "WebdavSessionID=" + sessionID +
             ";Expires=" + LocaleUtils.formatRFC1123Date(new Date(expiryDate)) +
             ";path=/";
    }
    m_binder.putLocal("Set-Cookie", cookieString);
  }

  /**
   * Expect the maximum inactive interval in milli seconds.
   * @return expiryDate long value of date format.
   */
  public static long getWebdavMaxInactiveInterval()
  {
    int webdavMaxInactiveInterval = 7200000; // two hours in ms
    String tempString = SharedObjects.getEnvironmentValue("WebDAVMaxInactiveInterval");
    if (tempString != null)
    {
      int tempInt;
      try
      {
        tempInt = Integer.parseInt(tempString) * 1000;
      }
      catch (NumberFormatException e)
      {
        tempInt = webdavMaxInactiveInterval;
      }
      webdavMaxInactiveInterval = tempInt;
    }
    return System.currentTimeMillis() + webdavMaxInactiveInterval;
  }

  /**
   * Expecting the key from WebDAVSecretKey
   * environment value.
   * Return null, if no key found.
   */
  public static String getWebdavSecretKey()
  {
    // Get the secret key.
    String key = SharedObjects.getEnvironmentValue("WebDAVSecretKey");
    if (null == key || key.trim().length() == 0)
    {
      // No secret key found.
      return null;
    }
    return key;
  }
  
  /**
   * Sets an expired anonymous session cookie and 'Connection: close' in the
   * response when the MODIFYAUTH header is present and the user is logged in.
   */
  public void checkModifyAuthHeader(){

    String modifyAuth = m_binder.getEnvironmentValue("MODIFYAUTH");
  
    Service service = (Service)m_cxt;  
    String loginState = service.getLoginState();
    if (!StringUtils.convertToBool(loginState, false))
    {
      // Not logged in.
      return;
    }
   
    long expiryDate = getWebdavMaxInactiveInterval();   
    String key = WebdavSerializer.getWebdavSecretKey();
    if (null == key)
    {
      // Failed to get secret key.
      return;
    }
      
    if (modifyAuth != null)
    {
      String tempString = "anonymous" + m_cookieParameterSeparator + expiryDate  
          + m_cookieParameterSeparator; // Generate sessionID for the anonymous user.
      String hashString = CryptoCommonUtils.sha1UuencodeHash(tempString, key); // Get the hash for the string.
      String sessionID = tempString + hashString; // Add the hash.
      String cookieString = "WebdavSessionID=" + sessionID +
          ";Expires=Thu, 01-Jan-1970 00:00:10 GMT;path=/";
      
      // Disable the keep alive option.
      m_binder.putLocal("Connection", "close");
     
      m_binder.putLocal("Set-Cookie", cookieString);
    }		
  }  

  /**
   * Authenticate the session cookie.
   * Return null in case of unauthenticated.
   * @param sessionID The cookie info from the request.
   * @return The user name stored in the cookie.
   */
  public static String getCookieUser(String sessionID)
  {
    if (sessionID == null)
    {
      return null;
    }

    // This algorithm assume the user name will not be "anonymous:*"
    int firstIndex = sessionID.indexOf(m_cookieParameterSeparator);
    int lastIndex = sessionID.lastIndexOf(m_cookieParameterSeparator);
    String hashString = sessionID.substring(lastIndex + 1);

    if (hashString != null)
    {
      String key = WebdavSerializer.getWebdavSecretKey();
      if (null == key)
      {
        // Failed to get secret key.
        return null;
      }

      String tempString = sessionID.substring(0, lastIndex + 1);
      String computedHash = CryptoCommonUtils.sha1UuencodeHash(tempString, key);
      if (hashString.equals(computedHash))
      {
        String cookieUser = sessionID.substring(0, firstIndex);
        if ( !cookieUser.equalsIgnoreCase("anonymous") )
        {
          long expiryDate;
          try
          {
            expiryDate = Long.parseLong(
              sessionID.substring(firstIndex + 1, lastIndex));
          }
          catch (NumberFormatException nfe)
          {
            return null;
          }
          if (System.currentTimeMillis() <= expiryDate)
          {
            try
            {
              cookieUser = StringUtils.decodeHttpHeaderStyle(cookieUser);
            }
            catch (Exception e)
            {
              // Keep the undecoded user name.
            }
            return cookieUser;
          }
        }
      }
    }
    return null;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 175324 $";
  }
}
