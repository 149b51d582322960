/*
 * Wraps a raw input stream so that each keepalive message is returned as its header block followed
 * by its content. The first read calls checkStartHeaders, which parses lines up to a blank or
 * "$$$$" line, records Content-Length and keeps the rebuilt header text in m_headers. Reads then
 * hand out those header bytes, then at most Content-Length content bytes from the buffered stream.
 * When the content is used up, or there is none, resetStream clears the per-message state so the
 * next read starts a new message on the same connection. m_currentIndex counts bytes handed out
 * across headers and content, which is what mark and reset work with.
 */
package idc.provider;

import zendatra.common.FileUtils;
import zendatra.common.NumberUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataSerializeUtils;
import zendatra.provider.Provider;
import zendatra.provider.Providers;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Input stream for the KeepaliveSocketProvider.  This stream interacts with
 *  the protocol of a keepalive server.  The headers of each message are read
 *  up to a blank line or a $$$$ line and handed out first, followed by the
 *  content.  If no Content-Length header is received the message is treated
 *  as having no content.
 *
 *  Currently only one level of mark/reset is supported!
 */
public class KeepaliveInputStream extends FilterInputStream
{
  /** errorneous stream flag */
  protected boolean m_inError = false;

  /**
   * When set by setSerializeInput, every block handed out is also copied to
   * m_serializeInputStream.
   */
  protected boolean m_serializeInput = false;
  protected OutputStream m_serializeInputStream = null;

  /** true if we started reading the headers */
  protected boolean m_startedHeaders = false;
  /**
   * Index of the next header byte to hand out; headers are exhausted once it reaches
   * m_headers.length.
   */
  protected int m_headersOffset = 0;
  /**
   * Not used by any method shown here.
   */
  protected int m_headerEndMark = 0;
  protected byte[] m_headers = null;
  /**
   * Content bytes read so far in the current message, compared against m_contentLength.
   */
  protected long m_contentOffset = 0;
  protected int m_contentLength = 0;
  /**
   * True when the headers gave no positive Content-Length; reads then return -1 right after the
   * headers.
   */
  protected boolean m_isNoContent = false;
  protected int m_markLimit = 0;
  protected int m_markIndex = 0;
  /**
   * Total bytes handed out for the current message, headers included; mark saves it and reset
   * restores it.
   */
  protected int m_currentIndex = 0;
  /**
   * All reads go through this buffer; the superclass stream stays null.
   */
  protected BufferedInputStream m_bufInputStream = null;

  /** link to a paired output stream if available */
  protected KeepaliveOutputStream m_outputStreamPair = null;

  //this is to support some shortcuts in initializing the link during a deserialize
  protected Provider m_provider = null;
  protected DataBinder m_providerData = null;

  /**
   * Guards m_nextCounter so each instance gets a distinct m_count for tracing.
   */
  static Object counterLock = new Object();
  static int m_nextCounter = 0;
  protected int m_count = 0;


  /**
   * Passing null to the superclass means none of FilterInputStream's delegating methods are used;
   * everything goes through m_bufInputStream.
   */
  public KeepaliveInputStream(InputStream in)
  {
    super(null);
    synchronized(counterLock)
    {
      m_count = m_nextCounter++;
    }
    setInputStream(in);
  }

  /**
   * A null argument keeps the current buffered stream but still clears the error flag, so the same
   * object can be reused after a failure.
   */
  public InputStream setInputStream(InputStream in)
  {
    if(in != null)
    {
      m_bufInputStream = new BufferedInputStream(in);
    }
    m_inError = false;
    return m_bufInputStream;
  }

  /**
   * If the ProviderName lookup throws, m_provider keeps whatever value it already had.
   */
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
   * Marks are supported for a single level.  A reset moves the read position
   * back to the mark, including the headers if the mark was set before they
   * were fully read, and resets the underlying buffered stream.
   */
  public boolean markSupported()
  {
    return true;
  }
  /**
   * Marks both the logical position and the underlying buffer, so a later reset can rewind header
   * bytes and content bytes alike.
   */
  public void mark(int readlimit)
  {
    SystemUtils.trace("keepalive", "(in-"+m_count+") Mark ("+readlimit+" bytes)");
    m_markLimit = readlimit;
    m_markIndex = m_currentIndex;
    m_bufInputStream.mark(readlimit);
  }
  public void reset() throws IOException
  {
    SystemUtils.trace("keepalive", "(in-"+m_count+") Reset");
    // The logical position moves back only while it is within readlimit of the mark; for example a
    // mark at 10 with limit 20 allows a reset from index 30 but not from 31.
    if(m_markIndex + m_markLimit >= m_currentIndex )
    {
      m_currentIndex = m_markIndex;
      if(m_headers != null)
      {
        m_contentOffset = Math.max(0, m_currentIndex - m_headers.length);
      }
    }
    // Rewinding into the header region moves the header offset back too, so those header bytes are
    // handed out again.
    if(m_currentIndex < m_headersOffset)
    {
      //if resetting to some number before the headers
      // reset headers into the stream also.
      m_headersOffset = m_currentIndex;
    }
    // Only one mark level is kept, so a reset uses up the mark.
    m_markIndex = 0;
    m_markLimit = 0;

    try
    {
      m_bufInputStream.reset();
    }
    catch(IOException e)
    {
      m_inError = true;
      throw e;
    }
  }

  /**
   *  Setup stream for debugging and reading idoc input streams
   *  @param id string used to as primary identifier, filenames, and debugging
   *  @exception IOException opening a stream
   */
  public void setSerializeInput(String id) throws IOException
  {
    m_serializeInput = true;

    // Replace '/' in filename
    id = id.replace('/', '-');
    SystemUtils.trace("keepalive-streams", "opening "+id+".in");
    FileUtils.closeObject(m_serializeInputStream);
    m_serializeInputStream = new FileOutputStream(id + ".in");
  }

  /*
    This is just an approximate size based on what the read implementation below
    is read from the stream.  This implementation always reads a chunk of bytes or
    content length of bytes.  If there is no content length, the stream will
    not be available.
  */
  public int available() throws IOException
  {
    // Before the first read nothing has been parsed, so 0 is reported even if bytes are waiting on
    // the socket.
    if(!m_startedHeaders)
    {
      return 0;
    }
    int streamAvailable = 0;
    // Unread header bytes are reported first, without touching the socket.
    if(m_headersOffset < m_headers.length)
    {
      return m_headers.length - m_headersOffset;
    }
    if(m_isNoContent)
    {
      // return an amount of 0 if the stream is marked as finished.
      return 0;
    }
    streamAvailable = m_bufInputStream.available();
    // For example, with Content-Length 100, 40 bytes read and 500 buffered, 60 is reported; with
    // nothing buffered, 60 is reported as well.
    if(m_contentLength > 0)
    {
      long remainder = (long)m_contentLength - m_contentOffset;
      if((streamAvailable > remainder)||(streamAvailable == 0))
      {
        // return the size of the content minus the amount read if the amount of
        // bytes of the stream is greater than the contents remainder
        // or if nothing is currently available on the stream.
        streamAvailable = (int)remainder;
      }
    }
    return streamAvailable;
  }


  /**
   * A new one-byte buffer is made on each call; the byte is masked to 0..255 so only end of stream
   * gives -1.
   */
  public int read() throws IOException
  {
    byte[] m_buf = new byte[1];
    int nread = read(m_buf, 0, 1);
    return (nread == 1) ? (m_buf[0] & 0xFF) : -1;
  }
  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }

  public int read(byte[] b, int offset, int length) throws IOException
  {
    SystemUtils.trace("keepalive", "(in-"+m_count+") Attempting read of "+length+" bytes");
    if(!m_startedHeaders)
    {
      // Copy headers and fill the buffer which may read all the data if no content length avail.
      try
      {
        // The first read of a message parses its headers; a failure marks the stream bad before
        // rethrowing.
        checkStartHeaders();
      }
      catch(IOException e)
      {
        m_inError = true;
        throw e;
      }
    }
    // checkStartHeaders leaves headers unstarted when the peek finds end of stream, so this
    // reports that as an error instead of returning -1.
    if(!m_startedHeaders)
    {
      throw new IOException("Stream in error");
    }
    if(m_headers == null)
    {
      SystemUtils.trace("keepalive", "(in-"+m_count+") Headers null");
    }
    long remainder;
    // Header bytes are returned on their own, never in the same call as content; for example a
    // 4096-byte request against 20 unread header bytes returns 20.
    if(m_headersOffset < m_headers.length)
    {
      // fill input buffer first
      remainder = m_headers.length - m_headersOffset;
      if(length > remainder)
      {
        length = (int)remainder;
      }
      System.arraycopy(m_headers, m_headersOffset, b, offset, length);
      m_headersOffset += length;
      m_currentIndex += length;

      debugInputStream(b, offset, length);
      return length;
    }

    // Content-Length bounds the read so bytes of the next message on the connection are left in
    // the buffer.
    if(m_contentLength > 0)
    {
      remainder = (long)m_contentLength - m_contentOffset;
      // Once all content is read, the state is reset and -1 returned, and the next read parses a
      // new message.
      if(remainder == 0)
      {
        SystemUtils.trace("keepalive", "Read data (0 bytes)");
        resetStream();
        return -1;
      }
      if(length > remainder)
      {
        length = (int)remainder;
      }
    }
    int actualRead = -1;
    // A no-content message ends with -1 and a reset of the message state.
    if (!m_isNoContent)
    {
      try
      {
        actualRead = m_bufInputStream.read(b, offset, length);
      }
      catch(IOException e)
      {
        m_inError = true;
        throw e;
      }
    }
    else
    {
      SystemUtils.trace("keepalive", "Read data (0 bytes)");
      resetStream();
      return -1;
    }
    // Counters move only on a positive read; a -1 from the socket is passed to the caller as is.
    if(actualRead>0)
    {
      m_contentOffset = m_contentOffset + (long)actualRead;
      m_currentIndex += actualRead;
    }
    debugInputStream(b, offset, Math.max(actualRead, 0));
    SystemUtils.trace("keepalive", "(in-"+m_count+") Read data ("+actualRead+" bytes. total: "+m_contentOffset
                     +"/"+m_contentLength);

    return actualRead;
  }

  /**
   * Errors on close are ignored; the stream is then flagged bad so callers can see it is unusable
   * until setInputStream is called.
   */
  public void close()
  {
    SystemUtils.trace("keepalive", "(in-"+m_count+") close() called");
    if(m_bufInputStream != null)
    {
      try
      {
        m_bufInputStream.close();
      }
      catch(IOException e)
      {
      }
    }
    if(m_serializeInputStream != null)
    {
      FileUtils.closeObject(m_serializeInputStream);
      m_serializeInputStream = null;
      m_serializeInput = false;
    }
    resetStream();
    m_inError = true;
  }


  /**
   * Fills m_headers and m_contentLength for one message and sets m_startedHeaders; it does nothing
   * if the headers are already started.
   */
  protected void checkStartHeaders() throws IOException
  {
    SystemUtils.trace("keepalive", "(in-"+m_count+") Entering Start Headers");
    if(m_startedHeaders)
    {
      SystemUtils.trace("keepalive", "Headers already started.");
      return;
    }

    // put first read of the stream into a buffer
    String headers = "";
    String name;
    String val;

    //first peek at the stream to see whether there is anything to read
    m_bufInputStream.mark(1000);
    byte[] inByte = new byte[100];
    int numRead = m_bufInputStream.read(inByte);
    if(numRead < 0 )
    {
      SystemUtils.trace("keepalive", "Nothing read...");
      return;
    }
    m_bufInputStream.reset();

    DataBinder binder = new DataBinder();
    String line = null;

    while(null != (line = DataSerializeUtils.readLineEx(binder, m_bufInputStream, false, true, null)))
    {
      // A line counts as "name: value" or, failing that, "name=value"; lines with neither are
      // still copied into the headers.
      int i = line.indexOf(':');
      if(i < 0)
      {
        i = line.indexOf('=');
      }
      if(i >= 0)
      {
        name = line.substring(0, i);
        val = line.substring(i + 1).trim();
        // Names are normalized, so "Content-Length" becomes "CONTENT_LENGTH" before the
        // comparison.
        name = name.replace('-', '_');
        name = name.toUpperCase();
        if(name.equalsIgnoreCase("CONTENT_LENGTH"))
        {
          // A value that is not a number parses to 0, which the check below treats as no content.
          m_contentLength = NumberUtils.parseInteger(val, 0);
          SystemUtils.trace("keepalive", "Setting Content-Length to "+m_contentLength+" bytes");
        }
      }

      // Each line is kept trimmed with a CRLF added, so the terminating blank or "$$$$" line is
      // part of the header bytes handed out.
      headers += line.trim();
      headers += "\r\n";

      if(line.length() == 0 || line.equals("$$$$"))
      {
        break;
      }
    }
    // A missing or non-positive length means nothing after the headers is read for this message.
    if(m_contentLength <= 0)
    {
      // mark this out as a no content case and no output case...
      // kind'a kludgy but gets the job done for commonly used requests when
      // content length is not defined.
      m_isNoContent = true;
      m_contentLength = 0;
    }

    m_startedHeaders = true;
    // Trace headers and put them into the read stream...
    m_headers =  headers.getBytes();

    SystemUtils.trace("keepalive", "(in-"+m_count+") Pre-read headers (" + m_headers.length + " bytes )");
    // Marks the buffer at the start of the content, so a reset goes back to the content start.
    m_bufInputStream.mark(1000);
  }

  /**
   * Clears all per-message state; the buffered stream and the error flag are left as they are.
   */
  protected void resetStream()
  {
    SystemUtils.trace("keepalive", "(in-"+m_count+") Resetting input stream");
    m_startedHeaders = false;
    m_headers = null; ;
    m_headersOffset = 0;
    m_contentLength = 0;
    m_contentOffset = 0;
    m_isNoContent = false;
    m_markLimit = 0;
    m_markIndex = 0;
    m_currentIndex = 0;
  }
  /**
   *  Reports whether the stream has encountered an error condition.
   *  @return true if the stream is in error
   */
  public boolean isBadStream()
  {
    return m_inError;
  }

  /**
   *  polymorphic method used to provide debugging when reading headers from a
   *  connection
   */
  public void debugInputStream(byte[] b, int offset, int length)
  {
    try
    {
      if(m_serializeInput)
      {
        m_serializeInputStream.write(b, offset, length);
        m_serializeInputStream.flush();
      }
    }
    catch(IOException ioe)
    {
      // We do not want to rethrow
      SystemUtils.traceDumpException("keepalive", "Error serializing input", ioe);
      return;
    }

    if(SystemUtils.m_verbose)
    {
      SystemUtils.trace("keepalive", "Read "+length+" bytes (following).");
      SystemUtils.trace("keepalive-streams", "Read: " + new String(b, offset, length));
      SystemUtils.trace("keepalive", "(in-"+m_count+") Read headers ("+length+" bytes)");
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
