/*
 * Wraps a raw output stream to send keepalive messages: header bytes are buffered until a
 * terminating sequence appears, then written at once, and content after them is capped at the
 * Content-Length they declare. write passes the bytes to writeHeaders until it reports how many
 * bytes lie past the header end, then writes only up to m_contentRemaining. When a message's
 * content is used up, the next write calls resetStream to begin a new message. If the first write
 * of a message fails and a ProviderConnection is set, the connection is reset and the buffered
 * headers and the data are written again.
 */
package idc.provider;

import zendatra.common.FileUtils;
import zendatra.common.NumberUtils;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.provider.Provider;
import zendatra.provider.ProviderConnection;
import zendatra.provider.Providers;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream for the KeepaliveSocketProvider.  This stream interacts with
 * the protocol of a keepalive server.  The headers of each message are
 * buffered until their end ($$$$ or a blank line) is found, and the
 * Content-Length header limits how much content is written after them.
 *
 * <p>Note: by nature of the complexities of retryable data streams this is
 * NOT a full implementation and should only be used when an "implicit trust"
 * is created between the stream that is calling for the retry and the stream's
 * user.</p>
 */
public class KeepaliveOutputStream extends FilterOutputStream
{
  /** flag to indicate if the stream has encountored errors */
  protected boolean m_inError = false;

  /** true if all data written to this stream is copied (for debugging) */
  protected boolean m_serializeOutput = false;

  /** true if this is the first write */
  protected boolean m_firstWrite = true;

  /** a copy of all data written to this stream (for debugging) */
  protected OutputStream m_serializeOutputStream = null;

  /** true once the headers have been written */
  protected boolean m_finishedHeaders = false;
  /**
   * Growing buffer of the current message's header bytes; after the headers end it still holds
   * them for a retry.
   */
  protected byte[] m_headers = null;
  /**
   * Valid bytes in m_headers; once the end is found, it is cut to the header end.
   */
  protected int m_headersCount = 0;
  protected int m_contentLength = 0;
  /**
   * Content bytes still allowed for this message; stays 0 when the headers carry no
   * Content-Length.
   */
  protected int m_contentRemaining = 0;

  /**
   * Connection reset before a retry; without one, a failed write is only flagged.
   */
  protected ProviderConnection m_connection = null;
  /** underlying stream that this one writes to */
  protected OutputStream m_outputStream = null;

  //this is to support some shortcuts in initializing the link during a deserialize
  protected Provider m_provider = null;
  protected DataBinder m_providerData = null;

  static Object counterLock  = new Object();
  static int m_nextCounter = 0;
  protected int m_count = 0;


  public KeepaliveOutputStream(OutputStream out)
  {
    // The superclass gets null, so all output goes through m_outputStream.
    super(null);
    synchronized(counterLock)
    {
      m_count = m_nextCounter++;
    }
    setOutputStream(null, out);
  }

  /**
   * A null stream keeps the current one, while the connection is always replaced and the error
   * flag cleared.
   */
  public OutputStream setOutputStream(ProviderConnection con, OutputStream out)
  {
    if(out != null)
    {
      m_outputStream = out;
    }
    m_inError = false;
    m_connection = con;
    return m_outputStream;
  }

  public void setProviderData(DataBinder providerData)
  {
    m_providerData = providerData;
    try
    {
      String provName = m_providerData.get("ProviderName");
      m_provider = Providers.getProvider(provName);
    }
    catch(DataException e)
    {
      // in this case we could not resolve the implied provider
      // we'll just leave it as null for now, presumably someone will
      // set the actual provider that they expect (maybe inbound?)
    }
  }

  public Provider getProvider()
  {
    return m_provider;
  }

  /**
   *  Setup stream for debugging
   *  @param id identifier, used as primary and identifier used to create the
   *  filename for debugging.
   *  @exception IOException could not create serialized output stream
   */
  public void setSerializeOutput(String id) throws IOException
  {
    m_serializeOutput = true;

    // Replace '/' in filename
    id = id.replace('/', '-');
    SystemUtils.trace("keepalive-streams", "opening "+id+".out");
    closeSerializeOutput();
    m_serializeOutputStream = new FileOutputStream(id+".out");
  }

  /**
   * Sets only the total used for tracing; writeHeaders replaces it when a Content-Length header is
   * found, and m_contentRemaining is not changed here.
   */
  public void setContentLength(int length)
  {
    m_contentLength = length;
  }

  public void write(int b) throws IOException
  {
    byte[] buf = new byte[1];
    buf[0] = (byte)b;
    write(buf);
  }

  public void write(byte[] b) throws IOException
  {
    write(b, 0, b.length);
  }

  public void write(byte[] b, int offset, int length) throws IOException
  {
    SystemUtils.trace("keepalive", "(out-"+m_count+") Attempting write of "+length+" bytes");
    checkOutputStream();

    // A full message has been sent, so this write starts a new one with fresh header buffering.
    if(m_finishedHeaders && m_contentRemaining <= 0)
    {
      resetStream();
    }
    if (!m_finishedHeaders)
    {
      // Header bytes are buffered, not written, until the end of the headers is seen; -1 means all
      // the data went into the buffer.
      int rem = writeHeaders(b, offset, length);
      if (rem <= 0)
      {
        //Need to get more bytes to support writing header stream
        return;
      }
      //adjust the amount of data that was already handled
      offset += (length - rem);
      length = rem;
    }

    //if length is greater than expected lenght, write no more!
    if(length > m_contentRemaining)
    {
      length = m_contentRemaining;
    }
    debugOutputStream(b, offset, length);

    // do connection level retry
    boolean isRetry = false;
    try
    {
      m_outputStream.write(b, offset, length);
    }
    catch (IOException e)
    {
      m_inError = true;
      // Only the first content write of a message may be retried; a later failure is rethrown
      // because part of the content has already gone out.
      if(!m_firstWrite)
      {
        throw e;
      }
      // this is a retry if write fails the first time only
      // the next time an a write failes we need to throw it to indicate
      // the length of any data written so far.
      isRetry = true;
    }

    if(isRetry && m_connection != null)
    {
      // attempt a retry in this case...
      SystemUtils.trace("keepalive", "Attempting full retry");
      try
      {
        // The headers are saved before resetStream clears them, then sent again on the reset
        // connection, which also parses the length again.
        byte[] headerBuf = m_headers;
        resetStream();
        m_connection.reset();
        writeHeaders(headerBuf, 0, headerBuf.length);
        m_outputStream.write(b, offset, length);
      }
      catch(IOException e)
      {
        SystemUtils.traceDumpException("keepalive","Error in retry.", e);
        m_inError = true;
        throw e;
      }
    }
    // m_contentRemaining falls by the clipped length even when a failed write had no connection to
    // retry on.
    m_firstWrite = false;
    m_contentRemaining -= length;
    SystemUtils.trace("keepalive", "(out-"+m_count+") Wrote data. ("+length+" bytes. remaining: "+m_contentRemaining
                     +"/"+m_contentLength+" bytes)");

  }

  public void flush() throws IOException
  {
    SystemUtils.trace("keepalive-streams", "Flushing output stream.");
    checkOutputStream();
    try
    {
      // A flush failure is traced, marks the stream bad and is rethrown.
      m_outputStream.flush();
    }
    catch (IOException e)
    {
      SystemUtils.traceDumpException("keepalive", "Error flushing stream", e);

      m_inError = true;
      throw e;
    }

  }


  /**
   *  Closes this stream releases resources via closing underlying streams
   */

  public void close()
  {
    // Close errors are ignored, and the stream stays flagged bad until setOutputStream is called
    // again.
    SystemUtils.trace("keepalive", "(out-"+m_count+") close() called");

    if(m_outputStream != null)
    {
      try
      {
        m_outputStream.close();
      }
      catch(IOException e)
      {
      }
    }
    resetStream();
    m_inError = true;
    m_serializeOutput = false;
    closeSerializeOutput();
  }

  private void closeSerializeOutput()
  {
    FileUtils.closeObject(m_serializeOutputStream);
    m_serializeOutputStream = null;
  }

  public boolean isBadStream()
  {
    return m_inError;
  }

  /**
   * Writes a block of data to the output stream.  The data is checked
   * to determine if the headers required have been written.  Because of
   * the initial connection creation and a retry can be done if headers
   * are re-written headers must be buffered and only written if they have
   * not already been written
   *
   * @return the number of bytes remaining.  If positive there were extra bytes
   *  in the stream.  If negative there weren't enough bytes to write.
   *  -1 to indicate we need to add more bytes to the stream.
   */
  protected int writeHeaders(byte[] b, int offset, int length)
    throws IOException
  {
    // Returns the byte count that follows the header end in this call, or -1 if no end has been
    // seen yet.
    int iTmpLength = 0, iHeaderEnd = 0;
    int pos = 0;
    int remaining = 0;
    String headers = null;
    iTmpLength = m_headersCount + length;

    // add to the list of headers
    SystemUtils.trace("keepalive", "(out-"+m_count+") Adding headers ("+length+" bytes)");
    if(m_headers == null)
    {
      m_headers = new byte[iTmpLength];
      m_headersCount = 0;
    }
    else
    {
      // double the size of the array
      if(iTmpLength > m_headers.length)
      {
        int newLen = iTmpLength * 2;
        byte[] newBuf = new byte[newLen];
        System.arraycopy(m_headers, 0, newBuf, 0, m_headersCount);
        m_headers = newBuf;
      }
      // The scan starts 30 bytes before the old end, so a terminator split across two writes is
      // still found.
      pos = m_headersCount-30;
      if(pos<0)
      {
        pos = 0;
      }
    }
    System.arraycopy(b, offset, m_headers, m_headersCount, length);

    // scan the headers for \r\n\r\n or $$$$\n which is indicating the end...
    headers = StringUtils.toStringRaw(m_headers, pos, iTmpLength-pos);
    int index = -1;
    // Endings are tried in this order and the first found wins, so "$$$$\n" comes before
    // "\r\n\r\n".
    String[] endings = {"$$$$\n", "\r\n\r\n", "$$\n", "\n\n"};
    // determine what kind of headers ... $$$$ or CrLf
    for(int i=0; i<endings.length; i++)
    {
      index = headers.indexOf(endings[i]);
      if(index>0)
      {
        // bump the position if found over the header boundary...
        iHeaderEnd = pos + index + endings[i].length();
        // For example, with 10 bytes already buffered, a 50-byte write, pos 0 and "\r\n\r\n" at
        // index 36, the end is 40 and remaining is 20.
        remaining = m_headersCount + length - iHeaderEnd;
        m_headersCount = iHeaderEnd;
        index += pos;
        break;
      }
    }
    if(index < 0)
    {
      // keep the partial headers for the next write
      m_headersCount = iTmpLength;
      return -1;
    }
    // replace '-' in headers with '_'
    headers = StringUtils.toStringRaw(m_headers, 0, m_headersCount);
    headers = headers.replace('-', '_');
    headers = headers.replace(':', '=');
    headers = headers.toUpperCase();

    // read the content length from the headers if it is present
    int clIndex = headers.indexOf("CONTENT_LENGTH");
    // The length header counts only if it appears before the terminator found.
    if(clIndex > 0 && clIndex < index)
    {
      int newLine = headers.indexOf('\n', clIndex);
      if(newLine > 0)
      {
        // The last '=' before the line's newline separates name from value; a non-numeric value
        // parses to 0.
        int sepIndex = headers.lastIndexOf('=', newLine);
        if(sepIndex > clIndex)
        {
          String lengthStr = headers.substring(sepIndex+1, newLine);
          m_contentLength = NumberUtils.parseInteger(lengthStr.trim(), 0);
          m_contentRemaining = m_contentLength;
          SystemUtils.trace("keepalive", "(out-"+m_count+") Setting Content-Length to: "+m_contentLength);
        }
      }
    }
    SystemUtils.trace("keepalive", "(out-"+m_count+") Writing headers ("+m_headersCount+" bytes)");

    debugOutputStream(m_headers, 0, m_headersCount);
    boolean isRetry = false;
    try
    {
      m_outputStream.write(m_headers, 0, m_headersCount);
    }
    catch(IOException e)
    {
      isRetry = true;
      m_inError = true;
    }
    // A failed header write is retried once after a connection reset; a second failure is thrown
    // to the caller.
    if(isRetry && m_connection != null)
    {
      SystemUtils.trace("keepalive", "(out-"+m_count+") Doing connection retry.");
      m_connection.reset();
      m_outputStream.write(m_headers, 0, m_headersCount);
      SystemUtils.trace("keepalive", "Retry success.");
    }
    // Headers count as finished even when the first write failed and no retry was possible.
    m_finishedHeaders = true;
    return remaining;
  }

  /**
   * Clears everything for one message, including m_firstWrite, so the next message gets its own
   * retry chance.
   */
  public void resetStream()
  {
    SystemUtils.trace("keepalive", "Resetting stream.");
    m_finishedHeaders = false;
    m_headers = null;
    m_headersCount = 0;
    m_contentLength = 0;
    m_contentRemaining = 0;
    m_firstWrite = true;
  }

  protected boolean checkOutputStream()
    throws IOException
  {
    if(m_outputStream == null)
    {
      // Any write or flush before a stream is set fails here with this message key.
      throw new IOException("csSpOutputStreamNotInitialized.");
    }
    return true;
  }

  /**
   *  polymorphic method used to provide debugging when writing data to a
   *  connection
   */
  public void debugOutputStream(byte[] b, int offset, int length)
  {
    try
    {
      if(m_serializeOutput)
      {
        m_serializeOutputStream.write(b, offset, length);
        m_serializeOutputStream.flush();
      }
    }
    catch(IOException ioe)
    {
      // We do not want to rethrow
      SystemUtils.traceDumpException("keepalive", "Error serializing output", ioe);
      return;
    }

    // report message mechanism.
    if(SystemUtils.m_verbose)
    {
      SystemUtils.trace("keepalive", "writing "+length+" bytes");
      SystemUtils.trace("keepalive-streams", "Writing: " + new String(b, offset, length));

    }
  }

  // //////////////////////////////////////////////////////////////////////
  // Static idc Version Information
  // //////////////////////////////////////////////////////////////////////
  public static Object idcVersionInfo(Object i)
  {
    return
      "releaseInfo=dev,releaseRevision=$Rev: 71867 $";
  }

}
