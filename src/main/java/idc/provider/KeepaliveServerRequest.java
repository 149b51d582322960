/*
 * Runs a standard server request over a keepalive socket connection that is opened when it is
 * needed and handed back when the request closes. doRequest opens a connection from the stored
 * provider only when none is set and the provider is a keepalive socket provider, then hands over
 * to the standard request logic. closeRequest finishes the standard close and then, for a
 * keepalive socket connection, calls releaseConnection on its outgoing provider and clears the
 * field.
 */
package idc.provider;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.provider.OutgoingConnection;
import zendatra.provider.OutgoingProvider;
import zendatra.provider.Provider;
import zendatra.provider.StandardServerRequest;

/**
 *  Keepalive request for a socket connection.  Creates the connection from a
 *  keepalive socket provider when needed and releases it when the request
 *  is closed.
 */

public class KeepaliveServerRequest extends StandardServerRequest
{
  /** local reference to the provider */
  OutgoingProvider m_provider = null;

  public void setOutgoingConnection(OutgoingConnection con)
  {
    super.setOutgoingConnection(con);
    if((con != null) && (con instanceof KeepaliveSocketOutgoingConnection))
    {
      KeepaliveSocketOutgoingConnection outgoingCon = (KeepaliveSocketOutgoingConnection)m_connection;
      m_provider = (OutgoingProvider)outgoingCon.getProvider().getProvider();
    }
  }

  public void doRequest(DataBinder inBinder, DataBinder outBinder,
                        ExecutionContext ctxt)
    throws DataException, ServiceException
  {
    // this code attempts to correct initial conditions for creating the connection
    if((m_provider != null) && (m_connection == null) &&
        (m_provider instanceof KeepaliveSocketOutgoingProvider))
    {
      SystemUtils.trace("keepalive", "Creating server request connection.");
      m_connection = m_provider.createConnection();
    }

    // do the overall request
    super.doRequest(inBinder, outBinder, ctxt);
  }


  public void closeRequest(ExecutionContext ctxt)
  {
    // The standard close runs first, so the connection is still set while it works and is released
    // only after it.
    super.closeRequest(ctxt);
    //try to close the current outgoing connection if it is of the correct kind
    if(m_connection instanceof KeepaliveSocketOutgoingConnection)
    {
      SystemUtils.trace("keepalive", "Releasing server request connection.");
      KeepaliveSocketOutgoingConnection con = (KeepaliveSocketOutgoingConnection)m_connection;
      Provider provider = con.getProvider();
      // The connection's provider is unwrapped to the outgoing provider that owns the connection
      // pool.
      OutgoingProvider outProv = (OutgoingProvider)provider.getProvider();

      if(outProv instanceof KeepaliveSocketOutgoingProvider)
      {
        KeepaliveSocketOutgoingProvider sockProv = (KeepaliveSocketOutgoingProvider)outProv;
        sockProv.releaseConnection();
      }
      // Clearing the field lets a later doRequest on this object open a new connection.
      m_connection = null;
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
