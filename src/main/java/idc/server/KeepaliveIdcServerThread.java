/*
 * Serves several requests over one connection by repeatedly running the inherited request handling
 * while the input stream supports mark and reset. Each pass stops when the active flag is cleared
 * or the stream ends, peeks ahead to detect that end, rewinds, runs one request, then waits for
 * the next byte without consuming it and flushes output. Streams without mark support get one
 * request only.
 */
package idc.server;

import zendatra.common.SystemUtils;
import zendatra.server.IdcServerThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KeepaliveIdcServerThread
    extends IdcServerThread
{
  /**
   * Cleared by stopThread and checked only at the top of each pass, so a request already in
   * progress still completes.
   */
  public boolean                        m_isActive;

  public KeepaliveIdcServerThread()
  {
    m_isActive = true;
  }

  public void run()
  {
    InputStream is = null;
    OutputStream os = null;
    byte[] buf = new byte[50];
    try
    {
      is = m_connection.getInputStream();
      os = m_connection.getOutputStream();
      SystemUtils.trace("keepalive", "Creating new thread");
      if (is.markSupported())
      {
        for (;;)
        {
          if (!m_isActive)
          {
            return;
          }
          // Peek ahead to detect a closed connection, then rewind so the request is read in full.
          is.mark(50);
          int num = is.read(buf, 0, buf.length);
          if (num < 0)
          {
            return;
          }
          is.reset();
          SystemUtils.trace("keepalive", "start request");
          super.run();
          is.mark(1);
          is.read();
          is.reset();
          os.flush();
        }
      }
      else
      {
        super.run();
      }
    }
    catch (IOException ioe)
    {
      SystemUtils.traceDumpException("keepalive", "Error with thread", ioe);
      ioe.printStackTrace();
    }
    catch (Exception e)
    {
      SystemUtils.traceDumpException("keepalive", "BAD Error with thread", e);
    }
  }

  public void stopThread()
  {
    m_isActive = false;
  }

  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 71867 $";
  }
}
