/*
 * Answers a desktop-client request by putting a RedirectUrl into the binder. getDesktopClient
 * reads the required Action, picks a language id from the locale cookie or the Accept-Language
 * header, and builds a base URL from the protocol, host and port helpers below. "Download" points
 * at an installer chosen by client OS, "Launch" builds a custom-scheme URL carrying the CGI path,
 * cookie and language, and any other Action raises a ServiceException.
 */
package zendatra.server;

import zendatra.common.IdcLocale;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.ResultSetUtils;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * DesktopClientHandler handles the calls to the Desktop Client
 * Currently gives a url to redirect to
 */
public class DesktopClientHandler extends ServiceHandler
{

  @IdcServiceAction
  public void  getDesktopClient() throws ServiceException, DataException
  {
    // Action is required; a missing value throws before any other work.
    String actionNameFromBinder = m_binder.getLocal("Action");
    if(actionNameFromBinder==null)
    {
      String msg = LocaleUtils.encodeMessage( "csRequiredFieldMissing2",
                                              null, "Action");
      throw new DataException(msg);
    }
    boolean isWindows = m_service.isClientOS("win");
    boolean isMac = m_service.isClientOS("mac");
    String cookie = m_binder.getEnvironmentValue("HTTP_COOKIE");
    String userLocale = "";
    String currentLanguageId = "en-US";
    if( cookie!=null )
    {
      userLocale = DataSerializeUtils.parseCookie(cookie,"IdcLocale");
    }
    // Builds the locale-id to language-id lookup from the LanguageLocaleMap table, whose two
    // columns must exist. A cookie locale takes priority over Accept-Language, and a locale
    // missing from the table keeps "en-US".
    DataResultSet localeMapSet = SharedObjects.getTable("LanguageLocaleMap");
    int localeIDIndex  = ResultSetUtils.getIndexMustExist(localeMapSet, "lcLocaleId");
    int languageIDIndex = ResultSetUtils.getIndexMustExist(localeMapSet, "lcLanguageId");
    Properties localeToLanguageMap = new Properties();
    for(localeMapSet.first();localeMapSet.isRowPresent();localeMapSet.next())
    {
      String localeID = localeMapSet.getStringValue(localeIDIndex);
      String languageID = localeMapSet.getStringValue(languageIDIndex);
      localeToLanguageMap.put(localeID,languageID);
    }
    // Set the currentLanguageId
    if( userLocale==null || userLocale.length()==0)
    {
      String lang = m_binder.getEnvironmentValue("HTTP_ACCEPT_LANGUAGE");
      IdcLocale curLocale = null;
      if( lang!=null && lang.length()>0 )
      {
        curLocale = LocaleUtils.getLocaleFromAcceptLanguageList(lang);
      }
      if( curLocale!=null )
      {
        currentLanguageId = localeToLanguageMap.getProperty(curLocale.m_name, currentLanguageId);
      }
    }
    else
    {
      currentLanguageId = localeToLanguageMap.getProperty(userLocale, currentLanguageId);
    }
    // Only the path of HttpAbsoluteCommonRoot is reused; protocol, host and port come from the
    // current request. On MalformedURLException finalPath stays null, and Download then fails with
    // a missing-field error.
    String httpCommonRoot = SharedObjects.getEnvironmentValue("HttpAbsoluteCommonRoot");
    String finalPath = null;
    // Attempt to build the full host url and file
    URL httpCommonRooturl = null, httpHostUrl = null;
    String serverHost = getServerHost();
    String finalProtocol = getRequestProtocol();
    // no port means the protocol's default port
    String requestPortStr = getRequestPort();
    // A non-numeric port makes Integer.parseInt throw NumberFormatException.
    int requestPort = (requestPortStr == null) ? -1 : Integer.parseInt(requestPortStr);
    try
    {
      httpCommonRooturl = new URL(httpCommonRoot);
      httpHostUrl = new URL(finalProtocol, serverHost, requestPort, httpCommonRooturl.getFile());
      finalPath = httpHostUrl.toString();
    }
    catch (MalformedURLException mue)
    {
      Report.trace(null, null, mue);
    }
    if( actionNameFromBinder.equalsIgnoreCase("Download") )
    {
      if ( finalPath == null )
      {
        throw new ServiceException(LocaleUtils.encodeMessage( "csRequiredFieldMissing2",
                                                              null, "HttpAbsoluteCommonRoot"));
      }
      String url = null;
      // Windows is checked first, then Mac; a client matching neither gets the .tar installer.
      if ( isWindows )
        url = finalPath + "wccadmin-installer.msi";
      else if ( isMac )
        url = finalPath + "wccadmin-installer.dmg";
      else
        url = finalPath + "wccadmin-installer.tar";
      m_binder.putLocal("RedirectUrl",url);
    }
    else if( actionNameFromBinder.equalsIgnoreCase("Launch") )
    {
      String cgiName = DirectoryLocator.getCgiFileName();
      String webRoot = DirectoryLocator.getWebRoot(false);
      URL pathUrl = null;
      try {
        pathUrl = new URL(finalProtocol, serverHost, requestPort, "");
      }
      catch (MalformedURLException mue)
      {

      }
      // Encoding turns the ':' and '/' of the protocol, host and port into percent escapes; the
      // fields of the final URL are joined with ';'.
      String protocolHostPort = pathUrl.toString();
      try {
        // URL-encode the protocol, host and port
        protocolHostPort = URLEncoder.encode(protocolHostPort,"UTF-8");
      }catch(IOException ioe) {
        Report.trace(null, null, ioe);
      }
      IdcStringBuilder path = new IdcStringBuilder(200);
      path.append(protocolHostPort);
      path.append(webRoot);
      path.append(cgiName);
      String fullCgiPath = path.toString();
      // Fields in order: the encoded CGI path, the raw cookie header, the language id and the
      // relative web root.
      String url =  "wccadmin://" + fullCgiPath + ";" + cookie + ";CurrentLanguageId=" + currentLanguageId + ";RelativeWebRoot=" + webRoot ;
      m_binder.putLocal("RedirectUrl",url);
    }
    else
    {
      throw new ServiceException(LocaleUtils.encodeMessage( "csInvalidInputParam",
                                                            null, "Action"));
    }
  }
  /**
   * Retrieves the server host
   */
  private String getServerHost()
  {
    // Falls back to HttpServerAddress when HTTP_HOST is empty, then strips any port. When there is
    // no ']', indexOf("]") is -1 and the colon search starts at 0, so "host:8080" gives "host";
    // "[x:y]:8080" finds ']' at 4 and ':' at 5, giving "[x:y]".
    String serverHost = m_binder.getEnvironmentValue("HTTP_HOST");
    if(serverHost==null || serverHost.length()==0 )
    {
      // If HTTP.HOST isnot set, then we fall back on the server address.
      serverHost = SharedObjects.getEnvironmentValue("HttpServerAddress");
    }
    if(serverHost!=null && serverHost.length()>0 )
    {
      // look for the port separator after a bracketed IPv6 address
      int index = serverHost.indexOf(":",serverHost.indexOf("]") );
      if (index>=0)
      {
        serverHost = serverHost.substring(0, index);
      }
    }
    return serverHost;
  }

  /**
   * Retrieves whether or not the request is HTTPS
   */
  private String getRequestProtocol()
  {
    // Returns null when IS_HTTPS is absent; otherwise returns "https" or "http" depending on its
    // boolean value.
    String finalProtocol = null;
    String isHttps = m_binder.getAllowMissing("IS_HTTPS");
    boolean useSsl = false;

    if (isHttps != null) {
      useSsl = StringUtils.convertToBool(isHttps, false);
      finalProtocol = useSsl ? "https" : "http";
    }
    return finalProtocol;
  }
  /**
   * Retrieves Request Port
   *
   */
  private String getRequestPort() {
    String portStr = null;
    // A SERVER_PORT of "80" gives null, so the URL uses the protocol default. With no SERVER_PORT,
    // the port is cut from HTTP_HOST up to any '/', so "host:8443/x" gives "8443".
    String serverPort = m_binder.getEnvironmentValue("SERVER_PORT");
    if (serverPort != null && serverPort.length() > 0) {
      if (!serverPort.equals("80"))
        portStr = serverPort;
    }
    else {
      String serverHost = m_binder.getEnvironmentValue("HTTP_HOST");
      if (serverHost != null && serverHost.length() > 0) {
        int index = serverHost.indexOf(":",serverHost.indexOf("]") );
        if (index>0) {
          portStr = serverHost.substring(index + 1);
          index = portStr.indexOf('/');
          if( index>0) portStr = portStr.substring(0,index);
        }
      }
    }
    return portStr;
  }

  /**
   * Returns a fixed version string and ignores its argument.
   */
  static public Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 173897 $";
  }

}
