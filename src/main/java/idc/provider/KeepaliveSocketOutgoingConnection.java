/*
 * Client side of a reusable server connection: after the superclass opens the socket, its raw
 * streams are swapped for keepalive wrappers so that one socket can serve many requests. The
 * superclass keeps its socket, streams and flags either in fields or in a raw connection map,
 * depending on product version. All access to them therefore goes through get/setProviderObj and
 * get/setProviderBool, which use a reflection helper bound to this object. The pool drives the
 * lifecycle: init reads host and port, reset reconnects or drops stale sockets,
 * closeServerConnection drains and flushes between requests, and only closeInternal really closes
 * the socket.
 */
package idc.provider;

import zendatra.common.ClassHelper;
import zendatra.common.ClassHelperUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.provider.ProviderConnection;
import zendatra.provider.ProviderConnectionManager;
import zendatra.provider.SocketOutgoingConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;

public class KeepaliveSocketOutgoingConnection
    extends SocketOutgoingConnection
    implements ProviderConnection
{
  /**
   * Open time in milliseconds. reset compares it with m_connectionTimeout; at 60000000 ms, a
   * socket is dropped after about 16.7 hours.
   */
  protected long m_connectionOpenTs = 0l;
  protected long m_connectionTimeout = 60000000l;
  protected KeepaliveInputStream m_keepaliveInputStream = null;
  protected KeepaliveOutputStream m_keepaliveOutputStream = null;
  /**
   * The shared lock and static counter give each instance a distinct m_count, which is used only
   * to tag trace messages.
   */
  static Object obj = new Object();
  static int m_nextCounter = 0;

  protected int m_count = 0;
  DataBinder m_providerConfig = null;
  ClassHelper m_this = null;

  /**
   * True when the product is older than 7.3, which selects field access by name instead of the raw
   * connection map. Only the stream constructor sets it, so the no-argument constructor leaves it
   * false.
   */
  boolean m_useLegacy = false;

  public KeepaliveSocketOutgoingConnection()
  {
  }

  public KeepaliveSocketOutgoingConnection(OutputStream outStream, InputStream inStream)
  {
    super(outStream, inStream);
    m_useLegacy = SystemUtils.isOlderVersion("7.3", VersionInfo.getProductVersionInfo());
  }

  // Lifecycle
  public void connectToServer()
      throws ServiceException
  {
    SystemUtils.trace("keepalive", "("+m_count+") connect to server");
    try { super.connectToServer(); }
    catch (ServiceException s)
    {
      // The connection is marked in error before the exception is rethrown.
      setProviderBool("inError", true);
      throw s;
    }
    // The helper is bound to this object so the superclass's protected provider data can be read:
    // by field on legacy versions, and by invoking getProviderData otherwise.
    m_this = ClassHelperUtils.createClassHelperRef("zendatra.provider.SocketOutgoingConnection");
    m_this.setObject(this);
    if (m_useLegacy)
    {
      m_providerConfig = (DataBinder)m_this.getFieldValue("m_providerData");
    }
    else
    {
      m_providerConfig = (DataBinder) m_this.invoke("getProviderData");
    }
    // The superclass has just stored fresh socket streams. They are wrapped, reusing existing
    // wrappers where both exist, and the wrappers are written back so that later superclass reads
    // and writes go through the keepalive layer.
    setKeepaliveStreams((InputStream)getProviderObj("inStream"), (OutputStream)getProviderObj("outStream"));
    setProviderObj("inStream", m_keepaliveInputStream);
    setProviderObj("outStream", m_keepaliveOutputStream);
    String doSerialize = m_providerConfig.getLocal("SerializeData");
    if (StringUtils.convertToBool(doSerialize, false))
    {
      try
      {
        m_keepaliveInputStream.setSerializeInput(Thread.currentThread().getName());
        m_keepaliveOutputStream.setSerializeOutput(Thread.currentThread()
            .getName());
      }
      catch (IOException e)
      {
      }
    }
    // Recorded only after a successful connect; reset measures the timeout from this point.
    m_connectionOpenTs = System.currentTimeMillis();
  }

  public OutputStream startRequest(Properties props)
      throws ServiceException
  {
    // inError is raised before the call and cleared only if the call returns, so an exception from
    // super.startRequest leaves the connection flagged.
    setProviderBool("inError", true);
    OutputStream os = super.startRequest(props);
    setProviderBool("inError", false);
    return os;
  }

  // Management
  public void init(ProviderConnectionManager man, DataBinder data)
      throws DataException
  {
    setProviderData(data);
    // The host and port arguments are ignored here because init(String,int) reads the real values
    // from provider data; prepareUse then connects.
    init((String)null, 0);
    prepareUse();
  }

  public void init(String host, int port)
  {
    String newHost;
    int newPort;
    synchronized(obj)
    {
      // Taken under the shared lock, so for example the third instance to be initialized gets
      // m_count 2.
      m_count = m_nextCounter++;
      newPort = -1;
      newHost = null;
    }
    try
    {
      // this kung-fu is to call the protected getProviderData method in the superclass
      if (m_providerConfig == null)
      {
        m_this = ClassHelperUtils.createClassHelperRef("zendatra.provider.SocketOutgoingConnection");
        m_this.setObject(this);
        if (m_useLegacy)
        {
          m_providerConfig = (DataBinder)m_this.getFieldValue("m_providerData");
        }
        else
        {
          m_providerConfig = (DataBinder) m_this.invoke("getProviderData");
        }
      }
      // ServerPort is required. ZendatraServerHostName is preferred, with HttpServerAddress as the
      // fallback. Any failure leaves newPort at -1 and newHost null, and flags inError.
      newPort = Integer.parseInt(m_providerConfig.get("ServerPort"));
      newHost = m_providerConfig.getAllowMissing("ZendatraServerHostName");
      if (newHost == null)
      {
        newHost = m_providerConfig.get("HttpServerAddress");
      }
    }
    catch (Throwable e)
    {
      String provName = (m_providerConfig != null) ? m_providerConfig.getAllowMissing("ProviderName") : null;
      LocaleUtils.encodeMessage("csUnableToInitProvider", null, provName);
      setProviderBool("inError", true);
    }
    if (newHost != null)
    {
      // Strips a port suffix, so 'host:4444' becomes 'host'; a colon at index 0 is left in place.
      int index = newHost.indexOf(":");
      if (index > 0)
      {
        newHost = newHost.substring(0, index);
      }
    }
    // Fresh wrappers with no underlying streams are installed before the superclass init;
    // connectToServer later plugs in the real socket streams.
    resetKeepaliveStreams(null, null);
    super.init(newHost, newPort);
  }

  public void setKeepaliveStreams(InputStream in, OutputStream out)
  {
    // Rebinding the existing wrappers keeps the same objects that callers may already hold. If
    // either wrapper is missing, both are rebuilt.
    if ((m_keepaliveInputStream != null) && (m_keepaliveOutputStream != null))
    {
      m_keepaliveInputStream.setInputStream(in);
      m_keepaliveOutputStream.setOutputStream(this, out);
    }
    else
    {
      resetKeepaliveStreams(in, out);
    }
  }

  public void resetKeepaliveStreams(InputStream in, OutputStream out)
  {
    // Each old wrapper is closed before it is replaced. Each new wrapper gets the provider config
    // and is stored back so the superclass uses it.
    if (m_keepaliveInputStream != null)
    {
      m_keepaliveInputStream.close();
    }
    m_keepaliveInputStream = new KeepaliveInputStream(in);
    m_keepaliveInputStream.setProviderData(m_providerConfig);
    setProviderObj("inStream", m_keepaliveInputStream);
    if (m_keepaliveOutputStream != null)
    {
      m_keepaliveOutputStream.close();
    }
    m_keepaliveOutputStream = new KeepaliveOutputStream(out);
    m_keepaliveOutputStream.setProviderData(m_providerConfig);
    setProviderObj("outStream", m_keepaliveOutputStream);
  }

  public void prepareUse()
  {
    reset();
  }

  public void reset()
  {
    SystemUtils.trace("keepalive", "("+m_count+") Resetting connection.");

    // A connection that was never opened has m_connectionOpenTs 0, so this is true on its first
    // reset.
    boolean connectionTimedOut = (m_connectionOpenTs + m_connectionTimeout) < System.currentTimeMillis();
    // The socket is read once, before any close. A reconnect happens only when no socket was
    // stored at the start of the call, so a socket closed here is replaced on a later reset.
    Socket socket = (Socket) getProviderObj("socket");

    if (connectionTimedOut || (isBadConnection() && socket != null))
    {
      closeInternal();
    }
    if (socket == null)
    {
      try
      {
        connectToServer();
      }
      catch (ServiceException s)
      {
        setProviderBool("inError", true);
      }
    }
  }

  public void closeServerConnection()
  {
    // drain pending input and flush output so the connection can be reused;
    // close it if too much input is left over
    try
    {
      if (m_keepaliveInputStream != null)
      {
        long remaining = m_keepaliveInputStream.available();
        // If more than 100000 bytes are pending, the socket is closed instead of drained.
        // Otherwise the input is read in 2000-byte chunks until read returns 0 or -1, and read
        // errors are ignored.
        if (remaining > 100000)
        {
          closeInternal();
        }
        else if (remaining > 0)
        {
          byte[] buf = new byte[2000];
          try
          {
            while (true)
            {
              if (m_keepaliveInputStream.read(buf) <= 0)
              {
                break;
              }
            }
          }
          catch (IOException e)
          {
          }
        }
      }
      if (m_keepaliveOutputStream != null)
      {
        // Output is flushed and then the wrapper is reset for the next request. Any other failure
        // in this method closes the socket.
        m_keepaliveOutputStream.flush();
        m_keepaliveOutputStream.resetStream();
      }
    }
    catch (Exception ex)
    {
      closeInternal();
      SystemUtils.traceDumpException("keepalive","Error closing server connection. ", ex);
    }
  }

  public void close()
  {
    // Only traces; the socket stays open for reuse, and closeInternal is what really closes it.
    SystemUtils.trace("keepalive", "("+m_count+") Calling fake close.");
  }

  protected void closeInternal()
  {
    SystemUtils.trace("keepalive", "("+m_count+") Closing Streams.");
    if (m_keepaliveInputStream != null)
    {
      m_keepaliveInputStream.close();
    }
    if (m_keepaliveOutputStream != null)
    {
      m_keepaliveOutputStream.close();
    }
    // The socket entry is cleared only if close succeeds. On an IOException the entry stays set
    // and inError is raised.
    Socket socket = (Socket) getProviderObj("socket");
    if (socket != null)
    {
      try
      {
        SystemUtils.trace("keepalive", "("+m_count+") Closing Socket.");
        socket.close();
        setProviderObj("socket", (Socket) null);
      }
      catch (IOException e)
      {
        setProviderBool("inError", true);
        SystemUtils.dumpException(null,e);
      }
    }
  }

  public boolean isBadConnection()
  {
    // Both streams are checked even after the first is found bad, so every bad wrapper is closed
    // and flagged as a side effect of this check.
    boolean isBad = false;
    if (m_keepaliveInputStream != null)
    {
      if (m_keepaliveInputStream.isBadStream())
      {
        m_keepaliveInputStream.close();
        setProviderBool("inError", true);
        isBad = true;
      }
    }
    if (m_keepaliveOutputStream != null)
    {
      if (m_keepaliveOutputStream.isBadStream())
      {
        m_keepaliveOutputStream.close();
        setProviderBool("inError", true);
        isBad = true;
      }
    }
    return isBad;
  }

  public Object getConnection()
  {
    // Resets before handing itself out, so a timed-out or bad socket is closed and a missing one
    // is reconnected.
    reset();
    return this;
  }

  public InputStream getInputStream() 
  {
    // Lazily wraps the superclass stream when no wrapper exists yet, and stores the wrapper back
    // as the connection's input stream.
    if ( m_keepaliveInputStream == null )
    {
      m_keepaliveInputStream = new KeepaliveInputStream(super.getInputStream());
      setProviderObj("inStream", m_keepaliveInputStream);
    }
    return m_keepaliveInputStream;
  }

  protected boolean getProviderBool(String key)
  {
    boolean retVal = false;
    try
    {
      if (m_useLegacy)
      {
        // Legacy versions keep flags in superclass fields named 'm_' plus the key, while newer
        // ones keep them in the raw connection map. Errors are traced, and false is returned.
        retVal = m_this.getBooleanValue("m_"+key);
      }
      else
      {
        Map conObj = (Map) m_this.invoke("getRawConnection");
        retVal = StringUtils.convertToBool((conObj.get(key) != null) ? conObj.get(key).toString() : null, false);
      }
    }
    catch (ServiceException s)
    {
      SystemUtils.traceDumpException("ssl-socket", "Error setting value", s);
    }
    return retVal;
  }

  protected void setProviderBool(String key, boolean val)
  {
    try
    {
      if (m_useLegacy)
      {
        m_this.setBooleanValue("m_"+key, val);
      }
      else
      {
        Map conObj = (Map) m_this.invoke("getRawConnection");
        conObj.put(key, val);
      }
    }
    catch (ServiceException s)
    {
      SystemUtils.traceDumpException("ssl-socket", "Error setting value", s);
    }
  }

  protected Object getProviderObj(String key)
  {
    Object retVal = null;
    try
    {
      if (m_useLegacy)
      {
        retVal = m_this.getFieldValue("m_"+key);
      }
      else
      {
        // convert old key names to names used by 7.3
        if (key.equals("inStream"))
        {
          // Map keys differ from the legacy field names for the two streams; for example,
          // 'inStream' becomes 'inputStream'.
          key = "inputStream";
        }
        else if (key.equals("outStream"))
        {
          key = "outputStream";
        }
        // With no helper yet, this connects first, and connectToServer creates the helper.
        if (m_this == null)
        {
          connectToServer();
        }
        Map conObj = (Map) m_this.invoke("getRawConnection");
        retVal = conObj.get(key);
      }
    }
    catch (ServiceException s)
    {
      SystemUtils.traceDumpException("ssl-socket", "Error setting value", s);
    }
    return retVal;
  }

  protected void setProviderObj(String key, Object val)
  {
    try
    {
      if (m_useLegacy)
      {
        m_this.setFieldValue("m_"+key, val);
      }
      else
      {
        // convert old key names to names used by 7.3
        if (key.equals("inStream"))
        {
          key = "inputStream";
        }
        else if (key.equals("outStream"))
        {
          key = "outputStream";
        }
        Map conObj = (Map) m_this.invoke("getRawConnection");
        // A null value removes the key instead of storing null.
        if (val == null)
        {
          conObj.remove(key);
        }
        else
        {
          conObj.put(key, val);
        }
      }
    }
    catch (ServiceException s)
    {
      SystemUtils.traceDumpException("ssl-socket", "Error setting value", s);
    }
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 163720 $";
  }
}
