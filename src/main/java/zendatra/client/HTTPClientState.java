/*
 * Holds one HTTP exchange: the URL and connection opened by HTTPClient, the response metadata and
 * headers that processHeader copies in after the reply arrives, and progress fields for streamed
 * transfers.
 */
package zendatra.client;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HTTPClientState
{
  public URL m_URL;

  public HttpURLConnection m_connection;

  // state vars
  public String m_contentEncoding;
  public String m_contentType;
  public long m_contentLength;
  public long m_date;
  public long m_lastModified;
  //optional download / store progress
  public long m_position;
  public boolean m_isFinished;
  
  public int m_statusCode;
  public String m_statusMessage;

  //downloaded response headers
  public Map headers;

  static public Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 134422 $";
  }
}
