/*
 * Stand-in of the host server core: the HTTP side of a service. A file sent as the response is
 * named in the binder as DownloadFilePath, with DownloadFileName and DownloadFileFormat: the host's
 * listener streams that file instead of the binder, and the command line prints the binder.
 */
package zendatra.server;

import zendatra.common.DataStreamWrapper;
import zendatra.data.DataBinder;

public class ServiceHttpImplementor
{
  /** Whether the response asks the client to log in. */
  public boolean m_promptForLogin;

  public void sendStreamResponse(DataBinder binder, DataStreamWrapper stream)
  {
    binder.putLocal("DownloadFilePath", stream.m_filePath);
    binder.putLocal("DownloadFileName", stream.m_clientFileName);
    binder.putLocal("DownloadFileFormat", stream.m_dataType);
  }

  public void setPromptForLogin(boolean prompt)
  {
    m_promptForLogin = prompt;
  }

  /** The headers the response adds (Content-Range, ETag, ...). */
  public HttpHeaders m_customHttpHeaders = new HttpHeaders();

  public DataBinder m_binder;
  public String m_httpSendResponseHeaderEncoding;
  public String m_loginState;

  /** Whether the web server authenticated the user (intranet sign-in); not so here. */
  public boolean isIntranetAuth()
  {
    return false;
  }

  /**
   * The HTTP header of the response: its status line (the binder's HTTP_DEFAULT_RESPONSE_HEADER,
   * else 200) and content type, which may carry further header lines.
   */
  public zendatra.common.IdcStringBuilder createHttpResponseHeader()
  {
    String status = (m_binder == null) ? null : m_binder.getEnvironmentValue("HTTP_DEFAULT_RESPONSE_HEADER");
    zendatra.common.IdcStringBuilder header = new zendatra.common.IdcStringBuilder(
      (status == null ? "HTTP/1.1 200 OK" : status.trim()) + "\r\n");
    String type = (m_binder == null) ? null : m_binder.m_contentType;
    return header.append("Content-Type: " + (type == null ? "text/html" : type) + "\r\n\r\n");
  }

  /** A redirect the response sends: whether it is allowed, to which hosts, and its address. */
  public boolean m_allowRedirectUrl;
  public String m_allowableRedirectHosts;
  public String m_redirectUrl;

  /** Adds the cookie's header to the response's headers: an empty value that expires at once clears it. */
  public void addCookieHeader(zendatra.common.IdcAppendable buffer, String name, String value, long expires)
  {
    buffer.append("Set-Cookie: " + name + "=" + value + "; path=/" + (value.isEmpty() ? "; Max-Age=0" : "") + "\r\n");
  }

  /** The value of the named cookie of the request's Cookie header; null when absent. */
  public String parseCookie(String cookie, String name)
  {
    return zendatra.data.DataSerializeUtils.parseCookie(cookie, name);
  }
}
