/*
 * Presents an HTTP response from a URLConnection as one byte stream: first a response header block
 * that checkStartHeaders builds once, then the body read from the connection's input stream. read,
 * available and close each build the headers on first use and, where a body may follow, open the
 * connection stream through checkStartInStream, so no other setup is needed. setKeepAlive must be called before that first
 * use to take effect. Offsets into the header bytes and into the body track progress, and a known
 * content length caps how much of the body is passed on.
 */
package proxyconnections;

import zendatra.common.NumberUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Wraps a URLConnection as a stream that first yields a synthesized
 * HTTP response header block and then the response body, so that the
 * response can be streamed instead of read into memory.
 */
public class HttpConnectionInputStream extends InputStream
{
  protected URLConnection m_urlConn;
  protected boolean m_doingKeepAlive;
  protected byte[] m_headers;
  /**
   * Body length taken from the connection or from its Content-Length header; 0 or less means
   * unknown, and -1 marks the file-not-found case.
   */
  protected long m_contentLen;
  protected int m_headersOffset;
  protected long m_contentOffset;
  protected boolean m_startedHeaders; // we have initialized (once)
  protected boolean m_startedInStream; // we have requested in stream from URLConnection (once)
  protected InputStream m_urlInStream; // the input stream
  protected byte[] m_buf; // holds one byte for request byte read
  protected boolean m_isNoContent; // true if no response body is returned

  public HttpConnectionInputStream(URLConnection urlConn)
  {
    m_urlConn = null;

    m_doingKeepAlive = false;
    m_headers = null;
    m_contentLen = 0;
    m_headersOffset = 0;
    m_contentOffset = 0;

    m_startedHeaders = false;
    m_startedInStream = false;
    m_urlInStream = null;
    m_buf = new byte[1];
    m_isNoContent = false;

    m_urlConn = urlConn;
  }

  /**
   * Sets whether a "Connection: keep-alive" header is added to the
   * synthesized response headers.
   */
  public void setKeepAlive(boolean isKeepAlive)
  {
    m_doingKeepAlive = isKeepAlive;
  }

  public int read() throws IOException
  {
    int nread = read(m_buf, 0, 1);
    // Masks to 0..255 so that a byte of 0xFF is not mistaken for end of stream (-1).
    return (nread == 1) ? (m_buf[0] & 0xFF) : -1;
  }
  
  public int read(byte[] b, int off, int len) throws IOException
  {
    // A non-positive length or a negative offset reads nothing and returns 0, not end of stream.
    if(off < 0 || len <= 0)
    {
		return 0;
    }
    // The requested length is trimmed to the space left in b after off.
    int tlen = b.length - off;
    if(tlen < 0)
    {
      return -1;  // end of stream
    }
    if(len > tlen)
    {
      len = tlen;
    }
    if (!m_startedHeaders)
    {
      checkStartHeaders();
    }
    if (!m_startedInStream && !m_isNoContent)
    {
      checkStartInStream();
    }

    // first, output as much of the HTTP response headers 
    // as practical
    if (m_headersOffset < m_headers.length)
    {
      // A call that returns header bytes never also returns body bytes, so the body begins on a
      // later call; with 150 header bytes left, a request for 4096 returns 150.
      long remainder = m_headers.length - m_headersOffset;
      if(len > remainder)
      {
        len = (int)remainder;
      }

      System.arraycopy(m_headers, m_headersOffset, b, off, len);
      m_headersOffset += len;

      return len;
    }

    // exhausted the headers, so now its time to read the 
    // content body via the in stream
    if (m_isNoContent)
    {
	  return -1;
    }

    // With a known length the body stops there without consulting the stream. For a length of 100
    // with 90 bytes already passed on, a request for 4096 is cut to 10, and the next call returns
    // -1. Without a known length, the stream's own end decides.
    if(m_contentLen > 0)
    {
      long remainder = m_contentLen - m_contentOffset;
      if(len > remainder)
      {
        len = (int)remainder;
      }
      if(len <= 0)
      {
        // don't attempt to read zero bytes or negative
        return -1;
      }
    }

    // Only positive reads advance the body offset, so -1 at the end of the stream leaves it
    // unchanged.
    int actualRead = m_urlInStream.read(b, off, len);
    if (actualRead > 0)
    {
      m_contentOffset += actualRead;
    }
      
    return actualRead;
  }

  public int available() throws IOException
  {
    if (!m_startedHeaders)
    {
      checkStartHeaders();
    }
    if (!m_startedInStream && !m_isNoContent)
    {
      checkStartInStream();
    }
    // Remaining header bytes are reported on their own first, as read returns them.
    if (m_headersOffset < m_headers.length)
    {
      return m_headers.length - m_headersOffset;
    }

    if (m_isNoContent)
    {
	  return 0;
    }

    int streamAvailable = m_urlInStream.available();

    // The stream's count is capped by the content still to come, as in read.
    if(m_contentLen > 0)
    {
      long remainder = m_contentLen - m_contentOffset;
      if(streamAvailable > remainder)
      {
        streamAvailable = (int)remainder;
      }
    }

    return streamAvailable;
  }

  /**
   * Builds the header block once. It holds a status line from the connection's code and message
   * (200 OK when the connection is not an HttpURLConnection), an optional keep-alive line, a
   * computed Content-Length, the connection's other headers, and a closing blank line.
   */
  protected void checkStartHeaders()
    throws IOException
  {
    if (!m_startedHeaders)
    {
      String responseCode = "200";
      String responseMessage = "OK";
      String headers = "";
	  boolean isErrorCase = false;

      // Extract the responseCode/responseMessage from the URLConnection
      // object and format it, with the other headers, as an HTTP response
      // header block.
      if (m_urlConn instanceof HttpURLConnection)
      {
        HttpURLConnection con = (HttpURLConnection) m_urlConn;
        try
        {
          responseCode = "" + con.getResponseCode();
          responseMessage = con.getResponseMessage();
        }
        catch (FileNotFoundException fnfe)
        {
          // The requested file was not found: report the response code with
          // a fixed message and an IdcResponseInclude header so the client
          // can detect the missing file.
          responseCode = "" + con.getResponseCode();
          responseMessage = "File not found";
          headers = "IdcResponseInclude: http_proxied_file_not_found\r\n";
		  isErrorCase = true;
        }
        catch (IOException ex)
        {
          // Other failures are wrapped in an IOException whose message is a localization key,
          // keeping the cause.
          IOException newException = new IOException("!csProxyConnectionInputInitiateError");
          newException.initCause(ex);
          throw newException;
        }
		
      }

      if (!isErrorCase)
      {
        // Return the fields available from the URLConnection as headers.
        m_contentLen = m_urlConn.getContentLength();
        // Header fields are read from index 1 until the first null key.
        for(int i = 1;true;++i)
        {
          String key = m_urlConn.getHeaderFieldKey(i);
          if(key == null)
          {
            //no more header fields
            break;
          }

          // Output each as consecutive HTTP header fields, avoiding Content-Length
          // and IdcProxyResponseCode, which are dealt with separately.
          // The Connection header is not forwarded.
          String val = m_urlConn.getHeaderField(i);
          
          if (key.equalsIgnoreCase("Content-Length"))
          {
            if (m_contentLen <= 0)
            {
              // The header is parsed only when getContentLength gave no positive value; an
              // unparsable value gives 0.
              m_contentLen = NumberUtils.parseLong(val,0);
            }
            continue;
          }

          if (key.equalsIgnoreCase("IdcProxyResponseCode"))
          {
            // This header replaces the code on the synthesized status line and is not forwarded
            // itself.
            responseCode = val;
            continue;
          }

          if (key.equalsIgnoreCase("Connection"))
          {
            continue;
          }

          headers += key;
          headers += ": ";
          headers += val;
          headers += "\r\n";
        }

        /* 
         * Without a content length, a response code other than 2XX or
         * 4XX is treated as having no body.
         */
        char ch = '2';
        if(responseCode.length() > 0)
        {
          ch = responseCode.charAt(0);
        }
        // For example, a 304 without a length gets no body, while a 204 or 404 without a length
        // still reads the stream to its end.
        if(m_contentLen <= 0 && ch != '2' && ch != '4')
        {
          m_isNoContent = true;  // set a special flag
          m_contentLen = 0;      // we'll emit no content
        }
      } // !isErrorCase
      else
      {
        // the error case emits no content-length header and no body
        m_contentLen = -1;
        m_isNoContent = true;
      }

      // Content-Length is placed first among the headers and only for a positive length, so the
      // error and no-body cases send none.
      if (m_contentLen > 0)
      {
        String lenstr = "Content-Length: ";
        lenstr += m_contentLen;
        lenstr += "\r\n";
        headers = lenstr + headers;
      }

      String httpStart = "HTTP/1.1 ";
      httpStart += responseCode;
      httpStart += " ";
      httpStart += responseMessage;
      httpStart += "\r\n";
      if (m_doingKeepAlive)
      {
        httpStart += "Connection: keep-alive\r\n";
      }

      headers = httpStart + headers;
      headers += "\r\n"; // indicates to caller that end of headers has been reached
      m_startedHeaders = true; // signal we are done with headers.
      m_headers = headers.getBytes();
    }

  }

  /**
   * Opens the connection's input stream only once; a null stream raises an IOException whose
   * message is a localization key.
   */
  protected void checkStartInStream()
    throws IOException
  {
    if (!m_startedInStream)
    {
      m_urlInStream = m_urlConn.getInputStream();
      if(m_urlInStream == null)
      {
        throw new IOException("!csProxyConnectionInputNoResponseStream");
      }
      m_startedInStream = true;
    }
  }

  public void close() throws IOException
  {
    if (!m_startedHeaders)
    {
      checkStartHeaders();
    }
    // With no positive content length, the connection stream is not opened here; it is closed
    // only if it was already opened.
    if (m_contentLen <= 0)
    {
      if (m_startedInStream)
      {
        m_urlInStream.close();
      }
      return;
    }
    if (!m_startedInStream)
    {
      checkStartInStream();
    }
    m_urlInStream.close();
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}
