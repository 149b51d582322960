/*
 * Wraps the socket streams of an accepted connection in keepalive streams so the socket can
 * outlive a single request. The wrappers are created lazily the first time either stream is
 * requested, and the same objects are returned afterwards. When SerializeData is set in the
 * provider data, both wrappers are tied to the name of the thread that first asks for them. close
 * does not shut the socket; it drains pending input and flushes output so the connection can be
 * reclaimed.
 */
package idc.provider;

import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.provider.Providers;
import zendatra.provider.SocketIncomingConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * An implementation of the provider incoming socket connection that provides
 * keepalive based input and output streams.
 */
public class KeepaliveSocketIncomingConnection extends
		SocketIncomingConnection
{
  /**
   * Both wrappers are null until a stream is first requested; initStreams builds them once and
   * they are kept for the life of the connection.
   */
  protected KeepaliveInputStream m_keepaliveInputStream = null;
  protected KeepaliveOutputStream m_keepaliveOutputStream = null;
  /**
   * A flag used to indicate whether or not to synchronize the
   * input and output streams.
   */
  protected boolean m_doSerialize = false;

  /**
   * Constructor.
   */
  public KeepaliveSocketIncomingConnection()
  {
  }

  /**
   * Utility method for setting the internal provider data.
   */
  public void setProviderData(DataBinder providerData)
  {
    m_providerData = providerData;
    // If the ProviderName lookup throws a DataException, it is swallowed and m_provider keeps its
    // previous value.
    try
    {
      String provName = m_providerData.get("ProviderName");
      m_provider = Providers.getProvider(provName);
    }
    catch (DataException e)
    {
    }
  }

  /**
   * Initializing method to read internal configuration data.
   */
  public void init(Socket socket)
      throws DataException
  {
    super.init(socket);
    // SerializeData is read from the local provider data after super.init; an absent value leaves
    // serialization off.
    m_doSerialize = StringUtils.convertToBool(m_providerData
        .getLocal("SerializeData"), false);
  }

  /**
   * Accessor for the KeepaliveInputStream. If the stream does not exist yet,
   * then it gets created.
   */
  public InputStream getInputStream()
      throws IOException
  {
    initStreams();
    return m_keepaliveInputStream;
  }

  /**
   * Accessor for the KeepaliveOutputStream. If the stream does not exist yet,
   * then it gets created.
   */
  public OutputStream getOutputStream()
      throws IOException
  {
    initStreams();
    return m_keepaliveOutputStream;
  }

  /**
   * Initializes the internal input and output streams. If they have not been
   * created yet, then they will be within this method.
   */
  protected void initStreams()
      throws IOException
  {
    if (m_keepaliveInputStream == null)
    {
      m_keepaliveInputStream = new KeepaliveInputStream(m_socket
          .getInputStream());
      if (m_doSerialize)
      {
        // The thread name is taken when the wrapper is created, so serialization is bound to
        // whichever thread first calls getInputStream or getOutputStream.
        m_keepaliveInputStream.setSerializeInput(Thread.currentThread()
            .getName());
      }
    }
    if (m_keepaliveOutputStream == null)
    {
      m_keepaliveOutputStream = new KeepaliveOutputStream(m_socket
          .getOutputStream());
      if (m_doSerialize)
      {
        m_keepaliveOutputStream.setSerializeOutput(Thread.currentThread()
            .getName());
      }
    }
  }

  /**
   * Closes the client connection. This method needs to be implemented due to
   * the KeepaliveStreams.
   */
  public void close()
  {
    try
    {
      if (m_keepaliveInputStream != null)
      {
        printTraceMessage("Flushing input stream.");
        byte[] tempBuf = new byte[256];
        // Reads and discards 256-byte chunks until available reports nothing left, so leftover
        // bytes do not reach the next request on the same socket.
        while (m_keepaliveInputStream.available() > 0)
        {
          m_keepaliveInputStream.read(tempBuf);
        }
      }
      if (m_keepaliveOutputStream != null)
      {
        printTraceMessage("Flushing output stream.");
        m_keepaliveOutputStream.flush();
      }
      printTraceMessage("Connection reclaimed.");
    }
    catch (Exception e)
    {
      // Any failure is only traced, so close never throws, and the socket itself is not closed
      // here.
      SystemUtils.trace(null, "Error reclaiming socket. Error: " + e.getMessage());
    }
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 71867 $";
  }
}
